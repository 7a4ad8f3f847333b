/*
 * Keeps badge data per id as one JSON object string in a single AppSetting named "my_badge_cache",
 * loaded or created on construction. add and remove rewrite that string in memory and return this
 * for chaining; nothing is stored until save() is called. JSON errors are swallowed, so reads fall
 * back to an empty object and failed writes leave the value as it was.
 */
package com.pelnenix.bearing.client.user;

import com.pelnenix.bearing.client.model.AppSetting;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

public class MyBadgeCache {
    
    private AppSetting setting;
    
    public MyBadgeCache(){
        setting = getCache();
    }
    
    public void save(){
        setting.save();
    }
    
    private AppSetting getCache(){
        // When nothing is stored yet, an unsaved setting with the cache name is created; its value
        // stays null until the first add.
        setting = AppSetting.settingForName("my_badge_cache");
        
        if(setting == null){
            setting = new AppSetting();
            setting.setAttributeName("my_badge_cache");
        }
        
        return setting;
    }
    
    public JSONObject getBadgeInfo(String id){
        JSONObject ret = new JSONObject();
        try{
            if(setting.getAttributeValue() != null){
                // The whole stored string is parsed on every read. An id that is absent throws
                // JSONException, which leaves the empty object created above as the result.
                ret = JSONObjectInstrumentation.init(setting.getAttributeValue()).getJSONObject(id);
            }
        }catch(JSONException e){ }
        
        return ret;
    }
    
    public MyBadgeCache add(String id, JSONObject value){
        try{
            JSONObject attrValue;
            if(setting.getAttributeValue() != null){
                attrValue = JSONObjectInstrumentation.init(setting.getAttributeValue());
            }else{
                attrValue = new JSONObject();
            }
            
            attrValue.put(id, value);
            setting.setAttributeValue(attrValue.toString());
        }catch(JSONException e){ }
        
        return this;
    }
    
    public MyBadgeCache remove(String id){
        try{
            if(setting.getAttributeValue() != null){
                JSONObject attrValue = JSONObjectInstrumentation.init(setting.getAttributeValue());
                attrValue.remove(id);
                setting.setAttributeValue(attrValue.toString());
            }
        }catch(JSONException e){ }
        
        return this;
    }
    
}
