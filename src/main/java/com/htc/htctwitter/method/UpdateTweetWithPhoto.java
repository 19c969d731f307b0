package com.htc.htctwitter.method;

import android.content.Context;
import android.graphics.Bitmap;

import com.htc.htctwitter.params.StatusParams;

import java.util.HashMap;

public class UpdateTweetWithPhoto extends AbstractPostWithReturnTweet
{

	/**
	 * Adds photo fields to StatusParams. The keys "context", "filename", "bitmap" and "item_id"
	 * must match between the map constructor and fillParams.
	 */
	public static class UpdateTweetWithPhotoParams extends StatusParams {

	    private Context context = null;
	    private String filename = null;
	    private Bitmap bitmap = null;
	    private String itemId = null;

	    /**
	     * Default constructor
	     */
	    public UpdateTweetWithPhotoParams(){
	        super();
	    }

	    /**
	     * Constructor with parameters passed in.
	     * 
	     * @param mapParams
	     *       A map whose params are necessary for the operation.
	     */
	    public UpdateTweetWithPhotoParams(HashMap<String, Object> mapParams){
	        super(mapParams);

	        // A null map leaves all four fields null.
	        if (mapParams != null) {

	            // Absent keys keep the field null; a value of the wrong type throws
	            // ClassCastException.
	            Object o = mapParams.get("context");
	            if (o != null) {
	                this.context = (Context)o;
	            }

	            o = mapParams.get("filename");
	            if (o != null) {
	                this.filename = (String)o;
	            }

	            o = mapParams.get("bitmap");
	            if (o != null) {
	                this.bitmap = (Bitmap)o;
	            }

	            o = mapParams.get("item_id");
	            if (o != null) {
	                this.itemId = (String)o;
	            }
	        }
	    }

	    /**
	     * The method get the context param.
	     * @return Context The Context.
	     */
	    public Context getContext(){
	        return this.context;
	    }

	    @Override
	    protected void fillParams(HashMap<String, Object> params) {
	        super.fillParams(params);
	        // Null fields are still put, so all four keys are always present in the built map.
	        params.put("context", this.context);
	        params.put("filename", this.filename);
	        params.put("bitmap", this.bitmap);        
	        params.put("item_id", this.itemId);
	    }

	    /**
	     * The method get the file name of the photo.
	     * @return String The file name.
	     */
	    public String getFilename() {
	        return filename;
	    }

	    /**
	     * The method get the item id of the photo.
	     * @return String The item id.
	     */
	    public String getItemId() {
	        return itemId;
	    }

		
	} 
}
