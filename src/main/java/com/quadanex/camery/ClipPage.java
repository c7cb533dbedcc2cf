package com.quadanex.camery;

import java.util.Collections;
import java.util.NavigableSet;
import java.util.TreeSet;

/** Collects up to SIZE clip names within a time range, newest first. */
final class ClipPage{static final int SIZE=30;final NavigableSet<String> names=new TreeSet<>(Collections.reverseOrder());private final long from,until;private boolean more;

/** Creates a bounded reverse-chronological file page. */
ClipPage(long now,long from,long until){this.from=from;this.until=Math.min(now,until);}

/** Adds one valid timestamped MP4 and remembers whether older files remain. */
void add(String name){long time=timeOf(name);if(time<=0||time<from||time>=until||!names.add(name))return;if(names.size()>SIZE){names.pollLast();more=true;}}

/** Returns whether additional older files were omitted from the page. */
boolean hasMore(){return more;}

/** Extracts the time from a file name made of 13 digits followed by `.mp4`; returns -1 otherwise. */
static long timeOf(String name){if(name==null||name.length()!=17||!name.endsWith(".mp4"))return-1;for(int i=0;i<13;i++)if(name.charAt(i)<'0'||name.charAt(i)>'9')return-1;return Long.parseLong(name.substring(0,13));}

/** Accepts non-empty ids of at most 160 letters, digits, '-' or '_'. */
static boolean validDriveId(String value){if(value==null||value.isEmpty()||value.length()>160)return false;for(int i=0;i<value.length();i++){char c=value.charAt(i);if(!(c>='a'&&c<='z')&&!(c>='A'&&c<='Z')&&!(c>='0'&&c<='9')&&c!='-'&&c!='_')return false;}return true;}
}
