/*
 * Posts a tweet with one image. It reads the item id, file name and context from the request,
 * builds the status parameters, then loads a scaled bitmap and uploads it with them as a multipart
 * request. The connector and item id are kept in fields for the call. Cancellation is checked
 * twice before loading, and once loading starts the connector's cancel is called with the item id
 * on every exit.
 */
package com.htc.engine.twitter.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.text.TextUtils;

import com.htc.htctwitter.connector.BitmapLoader;
import com.htc.htctwitter.connector.Connector;
import com.htc.htctwitter.method.UpdateTweetWithPhoto.UpdateTweetWithPhotoParams;
import com.htc.sphere.exception.OperationException;
import com.htc.sphere.operation.ParamSource;

import java.util.HashMap;

public class UpdateTweetWithPhotoTask extends StatusBaseMethod {

	private Connector connection = null;
	private String itemId = null;
	
	@Override
	protected Message executeRequest(Connector conn, HashMap<String, Object> params, ParamSource ps) throws OperationException {
		Message result = null;
		
		UpdateTweetWithPhotoParams param = new UpdateTweetWithPhotoParams(params);
		connection = conn;
		itemId = param.getItemId();
		String filename = param.getFilename();
		Context context  = param.getContext();
		
		// A cancelled task stops with code 1000, after cancelling any connection tagged with the
		// item id.
		if(isCancelled()){
			if(!TextUtils.isEmpty(itemId))
				connection.cancel(itemId);
			throw new OperationException(1000,"cancel update tweet with photo");
		}
		// Unlike a plain update, the flag here is false, and the item id travels as item_id only
		// when it is set.
		HashMap<String, String> qparams = buildStatusParams(param,false);
		if(!TextUtils.isEmpty(itemId)){
			qparams.put("item_id", itemId);
		}
		if(isCancelled()){
			if(!TextUtils.isEmpty(itemId))
				connection.cancel(itemId);
			throw new OperationException(1000,"cancel update tweet with photo");
		}
		try{
			Bitmap bm = BitmapLoader.loadScaledBitmap(filename, context);
			// A null bitmap fails with code 1; otherwise the image is sent in the media[] field.
			if(bm != null){
				result = createResult(conn.upload("https://api.twitter.com/1.1/statuses/update_with_media.json", qparams, ps, bm, "media[]"));
			}else
				throw new OperationException(1,"Error context or file name");
		}finally{
			if(!TextUtils.isEmpty(itemId))
				connection.cancel(itemId);
		}
		return result;
	}

}
