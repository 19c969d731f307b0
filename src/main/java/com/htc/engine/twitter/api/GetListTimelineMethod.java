/*
 * Fetches a list's timeline and sends it to the list statuses endpoint. The list is named by
 * list_id, or by slug plus an owner. The shared paging parameters and an explicit include_rts flag
 * go out with it.
 */
package com.htc.engine.twitter.api;

import android.os.Message;
import android.text.TextUtils;

import com.htc.htctwitter.connector.Connector;
import com.htc.htctwitter.method.GetListTimeline;
import com.htc.sphere.operation.ParamSource;
import com.htc.sphere.exception.OperationException;

import java.util.HashMap;

public class GetListTimelineMethod extends TimelineBaseMethod {
  @Override
  protected Message executeRequest(Connector engine,
      HashMap<String, Object> params, ParamSource cred)
    throws OperationException {

    GetListTimeline.ListTimelineParams listParams = new GetListTimeline.ListTimelineParams(params);
    String listId = listParams.getListId();
    String slug = listParams.getSlug();
    String ownerScreenName = listParams.getOwnerScreenName();
    String ownerId = listParams.getOwnerId();
    boolean includeRts = listParams.isIncludeRts();
    // ListTimelineParams is passed where TimelineParams is expected, so it must be a subtype of
    // it.
    HashMap<String, String> hm = buildTimelineParams(listParams);

    // A non-empty listId wins, and slug and owner are then ignored. Otherwise slug needs ownerId,
    // or else ownerScreenName, or code 1 is thrown. Example: listId empty, slug "news", ownerId
    // empty, ownerScreenName "team" sends slug=news and owner_screen_name=team.
    if (!TextUtils.isEmpty(listId)) {
      hm.put("list_id", listId);
    } else if (!TextUtils.isEmpty(slug)) {
      hm.put("slug", slug);

      if (!TextUtils.isEmpty(ownerId)) {
        hm.put("owner_id", ownerId);
      } else if (!TextUtils.isEmpty(ownerScreenName)) {
        hm.put("owner_screen_name", ownerScreenName);
      } else {
        throw new OperationException(1,
            "empty ownerId or ownername");
      }
    } else {
      throw new OperationException(1,
          "empty listId or slug");
    }

    // include_rts is always sent, as 1 or 0, never left out.
    if (includeRts) {
      hm.put("include_rts", "1");
    } else {
      hm.put("include_rts", "0");
    }
    
    Object json = engine.fetch("GET", "https://api.twitter.com/1.1/lists/statuses.json", hm, cred);
    return createResult(json);
  }
}
