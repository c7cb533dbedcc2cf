/*
 * Builds a clip list page as JSON from two sources: the files in the local clip folder and the
 * preference keys "uploaded.<account>.<name>" whose values are well-formed Drive ids. ClipPage
 * keeps only the names inside the time window and limits the page to the newest 30. Each entry
 * reports where the clip exists. It is "pending" when an account is set but no valid id is stored
 * for that name. The cursor is the time of the oldest listed name, or 0 for an empty page, so the
 * next request can pass it as the upper bound.
 */
package com.quadanex.camery;

import android.content.Context;

import java.io.File;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Merges local clip files and uploaded Drive entries into one page, newest first. */
final class ClipCatalog{
/** Builds one page of clips as JSON. */
static JSONObject page(Context context,long now,long from,long before)throws Exception{Map<String,?> all=CloudDrive.catalog(context,Core.prefs(context).getAll());String account=string(all.get("account")),prefix="uploaded."+account+".";ClipPage page=new ClipPage(now,from,before);File dir=Core.clips(context);String[] files=dir.list();if(files!=null)for(String name:files)page.add(name);if(!account.isEmpty()){for(Map.Entry<String,?>e:all.entrySet()){String key=e.getKey();if(key.startsWith(prefix)&&ClipPage.validDriveId(string(e.getValue())))page.add(key.substring(prefix.length()));}}JSONArray items=new JSONArray();for(String name:page.names){File local=new File(dir,name);boolean localValid=local.isFile(),cloudValid=ClipPage.validDriveId(account.isEmpty()?"":string(all.get(prefix+name)));if(localValid||cloudValid)items.put(new JSONObject().put("file",name).put("time",ClipPage.timeOf(name)).put("kind",Events.get(context).kind(name)).put("local",localValid).put("drive",cloudValid).put("driveId",cloudValid?string(all.get(prefix+name)):"").put("pending",!account.isEmpty()&&!cloudValid));}return new JSONObject().put("folder",account.isEmpty()?"":string(all.get("folder."+account))).put("items",items).put("more",page.hasMore()).put("cursor",page.names.isEmpty()?0:ClipPage.timeOf(page.names.last()));}
/**
 * Turns null and non-String preference values into "", so a missing "account" makes the page local
 * only.
 */
private static String string(Object value){return value instanceof String?(String)value:"";}
private ClipCatalog(){}
}
