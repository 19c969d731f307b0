/*
 * Posts a reply tweet. It reads the request into SendReplyParams and requires a reply-to status
 * id. It then adds that id to the status parameters built by the base class, sends them by POST to
 * the status update endpoint and wraps the response with createResult.
 */
package com.htc.engine.twitter.api;

import android.os.Message;
import android.text.TextUtils;

import com.htc.htctwitter.connector.Connector;
import com.htc.htctwitter.method.SendReply.SendReplyParams;
import com.htc.sphere.exception.OperationException;
import com.htc.sphere.operation.ParamSource;

import java.util.HashMap;

public class ReplyTweetTask extends StatusBaseMethod{
	@Override
	protected Message executeRequest(Connector conn, HashMap<String, Object> params, ParamSource ps)
	throws OperationException {
		SendReplyParams param = new SendReplyParams(params);
		String replyId = param.getInReplyToStatusId();
		// A null or empty reply id fails with code 1 before any network call.
		if(TextUtils.isEmpty(replyId))
			throw new OperationException(1,"empty replyId");
		HashMap<String, String> qparams = buildStatusParams(param,true);
		qparams.put("in_reply_to_status_id", replyId);
		return createResult(conn.fetch("POST", "https://api.twitter.com/1.1/statuses/update.json", qparams, ps));
	}
}
