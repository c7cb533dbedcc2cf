/*
 * Records timed NV21 frames into an H.264 MP4 of bounded size, writing to "<id>.part" and renaming
 * it to "<id>.mp4" only after a successful finish. The constructor takes the first AVC encoder
 * whose planar, semi-planar or flexible YUV420 format configures and starts, at 8 fps with a key
 * frame every second and a bit rate of max(220000, width*height*2), so 640x480 gets 614400. frame
 * converts NV21 into that layout and stamps it with the microseconds elapsed since construction.
 * drain starts the muxer on the format change and stops writing once byteLimit, 64 KiB under the
 * requested size, would be passed. Call finish exactly once, after the last frame.
 */
package com.quadanex.camery;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/** Encodes NV21 frames as H.264 into one size-limited MP4 file. */
final class Clip{final String kind;private final File temp,done;private final long byteLimit;final long since=SystemClock.elapsedRealtime();private final int width,height;private final MediaCodec.BufferInfo info=new MediaCodec.BufferInfo();private MediaCodec codec;private MediaMuxer mux;private boolean planar,flexible,started;private int track=-1;private long written;boolean full;
/** Creates a non-reusable H.264/MP4 clip session. */
Clip(File dir,int width,int height,int rotation,String kind,long size,long id)throws Exception{this.kind=kind;byteLimit=size-(64L<<10);this.width=width;this.height=height;temp=new File(dir,id+".part");done=new File(dir,id+".mp4");try{search:for(MediaCodecInfo c:new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos())if(c.isEncoder())for(String m:c.getSupportedTypes())if(m.equalsIgnoreCase("video/avc"))for(int f:c.getCapabilitiesForType(m).colorFormats)if(f==MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar||f==MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar||f==MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible){MediaFormat video=MediaFormat.createVideoFormat(m,width,height);video.setInteger(MediaFormat.KEY_COLOR_FORMAT,f);video.setInteger(MediaFormat.KEY_BIT_RATE,Math.max(220_000,width*height*2));video.setInteger(MediaFormat.KEY_FRAME_RATE,8);video.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL,1);try{codec=MediaCodec.createByCodecName(c.getName());codec.configure(video,null,null,MediaCodec.CONFIGURE_FLAG_ENCODE);codec.start();planar=f==MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;flexible=f==MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;break search;}catch(Exception ignored){if(codec!=null)codec.release();codec=null;}}if(codec==null)throw new IOException("H.264");mux=new MediaMuxer(temp.toString(),MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);mux.setOrientationHint(rotation);}catch(Exception e){release();temp.delete();throw e;}}
/**
 * Gives the final ".mp4" name, which is fixed at construction; a file with this name appears only
 * when finish returns it, because frames are written to the ".part" file until the rename.
 */
String name(){return done.getName();}
/** Submits one NV21 frame; drops it when no encoder input buffer frees up within 5 ms. */
void frame(byte[] y,long now)throws Exception{drain(false);if(full)return;int slot=codec.dequeueInputBuffer(5000);if(slot<0)return;int luma=width*height;if(flexible){Image image=codec.getInputImage(slot);if(image==null)throw new IOException("Encoder image");Image.Plane[]planes=image.getPlanes();for(int p=0;p<3;p++){int w=p==0?width:width/2,h=p==0?height:height/2;ByteBuffer out=planes[p].getBuffer();int base=out.position(),row=planes[p].getRowStride(),stride=planes[p].getPixelStride();for(int r=0;r<h;r++)if(p!=0||stride!=1){for(int c=0;c<w;c++)out.put(base+r*row+c*stride,y[p==0?r*width+c:luma+r*width+2*c+(p==1?1:0)]);}else{((Buffer)out).position(base+r*row);out.put(y,r*width,width);}}image.close();}else{ByteBuffer in=codec.getInputBuffer(slot);((Buffer)in).clear();in.put(y,0,luma);if(planar){for(int i=luma+1;i<luma*3/2;i+=2)in.put(y[i]);for(int i=luma;i<luma*3/2;i+=2)in.put(y[i]);}else for(int i=luma;i<luma*3/2;i+=2){in.put(y[i+1]);in.put(y[i]);}}codec.queueInputBuffer(slot,0,luma*3/2,Math.max(0,now-since)*1000,0);drain(false);}
/** Emits available encoder output and optionally waits for end-of-stream during finalization. */
private void drain(boolean end){long deadline=SystemClock.elapsedRealtime()+1500;while(true){int slot=codec.dequeueOutputBuffer(info,end?10_000:0);if(slot==MediaCodec.INFO_OUTPUT_FORMAT_CHANGED){track=mux.addTrack(codec.getOutputFormat());mux.start();started=true;continue;}if(slot<0){if(end&&SystemClock.elapsedRealtime()<=deadline)continue;return;}ByteBuffer out=codec.getOutputBuffer(slot);if(started&&info.size>0&&(info.flags&MediaCodec.BUFFER_FLAG_CODEC_CONFIG)==0){((Buffer)out).position(info.offset);((Buffer)out).limit(info.offset+info.size);if(full||written+info.size>byteLimit)full=true;else{mux.writeSampleData(track,out,info);written+=info.size;}}codec.releaseOutputBuffer(slot,false);if((info.flags&MediaCodec.BUFFER_FLAG_END_OF_STREAM)!=0)return;}}
/** Ends the stream and keeps the MP4 only if samples were written; otherwise deletes the partial file. */
File finish(){boolean saved=false;try{int slot=codec.dequeueInputBuffer(50_000);if(slot>=0)codec.queueInputBuffer(slot,0,0,(SystemClock.elapsedRealtime()-since)*1000,MediaCodec.BUFFER_FLAG_END_OF_STREAM);drain(true);if(started){mux.stop();saved=written>0;}}catch(Exception ignored){}finally{release();}if(saved&&temp.renameTo(done))return done;temp.delete();return null;}
/** Releases the encoder and muxer, ignoring errors. */
private void release(){if(codec!=null){try{codec.stop();}catch(Exception ignored){}try{codec.release();}catch(RuntimeException ignored){}}if(mux!=null){try{mux.release();}catch(RuntimeException ignored){}}}
}
