/*
 * Builds user-list objects from JSON, reading the name, id, mode, description, full name and
 * member count, and parses arrays of such objects.
 */
package com.htc.htctwitter.model;

import java.util.ArrayList;
import java.util.List;

import com.htc.sphere.exception.OperationException;
import com.htc.sphere.json.JsonArray;
import com.htc.sphere.json.JsonObject;

public class TwitterList {
	private String name = null;
	private String idStr = null;
	private String mode = null;
	private String description = null;
	private String fullName = null;
	private long memberCount = 0;
    /**
     * Rejects a null object, or one that JsonObject.hasError flags, with code 5; in the second
     * case the object's error string becomes the message.
     */
    public TwitterList(JsonObject obj) throws OperationException{
    	if (obj == null){
    		throw new OperationException(5,"empty obj");
    	}
    	if (JsonObject.hasError(obj)){
    		throw new OperationException(5, obj.getString("error"));
    	}
    	name = obj.getString("name");
    	idStr = obj.getString("id_str");
    	mode = obj.getString("mode");
    	description = obj.getString("description");
    	fullName = obj.getString("full_name");
    	memberCount = obj.getLong("member_count");
    }
    /**
     * Sets only the id and the name, so the other text fields stay null and the member count stays
     * 0. The int argument is not read.
     */
    public TwitterList(String id, String listName, int blah)
    {
    	idStr = id;
    	name = listName;
    }
    public String getName(){
    	return name;
    }
    public String getIdStr(){
    	return idStr;
    }
    /**
     * A null array throws. Null elements are skipped, so the result can be shorter than the input,
     * and an empty array gives an empty list. An element that carries an error field throws from
     * the constructor and ends the whole parse.
     */
    public static List<TwitterList> parseList(JsonArray objArray) throws OperationException{  
    	if (objArray == null){
    		throw new OperationException(5, "empty objArray");
    	}
        List<TwitterList> objs = new ArrayList<TwitterList>();
        int count = objArray.length();
        for(int i=0; i<count; i++){
        	JsonObject obj = objArray.getObject(i);
            if(obj != null){
                objs.add(new TwitterList(obj));
            }
        }
        return objs;
    }
}
