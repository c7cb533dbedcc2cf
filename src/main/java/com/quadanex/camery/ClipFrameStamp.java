/*
 * Blends a pre-rendered watermark into YUV420 codec frames. The constructor draws CameraWatermark
 * once into a frame-sized ARGB bitmap and crops it to the opaque area. It then converts that area
 * into a per-pixel luma value and alpha, plus a blue and red chroma value with its own alpha for
 * each 2x2 block. copy moves the three planes of a source image into a target image, honouring
 * each image's crop, row stride and pixel stride, and mixes the stamp over the result. After
 * construction the arrays are only read, so one instance serves every frame of one size.
 */
package com.quadanex.camery;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.Image;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/** Pre-renders the camera watermark as YUV420 planes with alpha and blends it into codec images. */
final class ClipFrameStamp{private final int width,height;private final Rect bounds;private final byte[]alpha,luma,chromaAlpha,blue,red;
/**
 * Rejects odd or zero sizes, areas above 9,000,000 pixels and rotations other than 0, 90, 180 and
 * 270. For 90 and 270 the watermark is laid out in a height-by-width rectangle, and the matrix
 * turns it into the frame; at 90 a point (x, y) lands at (y, height - x). Luma uses the 77/150/29
 * weights over 256, so white gives 255 at full range and 16+219 = 235 at limited range. Chroma is
 * averaged by alpha, and block alpha is (sum+2)/4, so alphas 255, 255, 0, 0 give 128. Even-aligned
 * bounds keep every 2x2 block inside the crop.
 */
ClipFrameStamp(int width,int height,int rotation,boolean fullRange)throws IOException{if(width<=0||height<=0||((width|height)&1)!=0||(long)width*height>9_000_000L)throw new IOException("Video dimensions");this.width=width;this.height=height;Bitmap probe=Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);try{Canvas canvas=new Canvas(probe);Matrix rotate=new Matrix();switch(rotation){case 0:break;case 90:rotate.setValues(new float[]{0,1,0,-1,0,height,0,0,1});break;case 180:rotate.setValues(new float[]{-1,0,width,0,-1,height,0,0,1});break;case 270:rotate.setValues(new float[]{0,-1,width,1,0,0,0,0,1});break;default:throw new IOException("Video orientation");}canvas.concat(rotate);CameraWatermark.draw(canvas,new RectF(0,0,rotation%180==0?width:height,rotation%180==0?height:width));bounds=alphaBounds(probe);int lumaArea=bounds.width()*bounds.height(),chromaArea=lumaArea/4;alpha=new byte[lumaArea];luma=new byte[lumaArea];chromaAlpha=new byte[chromaArea];blue=new byte[chromaArea];red=new byte[chromaArea];int[] pixels=new int[lumaArea];probe.getPixels(pixels,0,bounds.width(),bounds.left,bounds.top,bounds.width(),bounds.height());for(int row=0;row<bounds.height();row+=2)for(int col=0;col<bounds.width();col+=2){int count=0,u=0,v=0;for(int yy=0;yy<2;yy++)for(int xx=0;xx<2;xx++){int index=(row+yy)*bounds.width()+col+xx,color=pixels[index],a=Color.alpha(color),r=Color.red(color),g=Color.green(color),b=Color.blue(color);alpha[index]=(byte)a;luma[index]=(byte)(fullRange?((77*r+150*g+29*b+128)>>8):(16+(((77*r+150*g+29*b+128)>>8)*219+127)/255));u+=a*clamp(128+((-43*r-85*g+128*b+128)>>8));v+=a*clamp(128+((128*r-107*g-21*b+128)>>8));count+=a;}int blockIndex=row/2*(bounds.width()/2)+col/2;chromaAlpha[blockIndex]=(byte)((count+2)/4);if(count>0){blue[blockIndex]=(byte)(u/count);red[blockIndex]=(byte)(v/count);}}}finally{probe.recycle();}}
/** Clamps a value to 0..255. */
private static int clamp(int value){return Math.min(255,Math.max(0,value));}
/** Finds the non-transparent area of the watermark, aligned to even coordinates. */
private static Rect alphaBounds(Bitmap probe)throws IOException{int width=probe.getWidth(),height=probe.getHeight(),minX=width,minY=height,maxX=0,maxY=0;int[] row=new int[width];for(int y=0;y<height;y++){probe.getPixels(row,0,width,0,y,width,1);for(int x=0;x<width;x++)if(Color.alpha(row[x])!=0){minX=Math.min(minX,x);maxX=Math.max(maxX,x+1);minY=Math.min(minY,y);maxY=y+1;}}if(minX>=maxX||minY>=maxY)throw new IOException("Empty watermark");return new Rect(minX&~1,minY&~1,(maxX+1)&~1,(maxY+1)&~1);}
/**
 * Needs three planes per image and crops at least width by height, otherwise it throws. Plane 0 is
 * copied at full size; planes 1 and 2 are copied at half size and take the blue and red stamp
 * values in that order. copyPlane throws before writing if the farthest byte read or written would
 * reach a buffer's limit. It works on duplicates, so the images' own buffer positions stay put.
 * Blending computes (stamp*a + old*(255-a) + 127)/255, so stamp 235 over 16 at alpha 128 gives
 * 126.
 */
void copy(Image source,Image target)throws IOException{if(source==null||target==null||source.getPlanes().length!=3||target.getPlanes().length!=3)throw new IOException("Codec image planes");Rect sourceCrop=source.getCropRect(),targetCrop=target.getCropRect();if(sourceCrop.width()<width||sourceCrop.height()<height||targetCrop.width()<width||targetCrop.height()<height)throw new IOException("Codec crop");for(int plane=0;plane<3;plane++){Image.Plane input=source.getPlanes()[plane],output=target.getPlanes()[plane];copyPlane(plane,input.getBuffer(),input.getRowStride(),input.getPixelStride(),sourceCrop.left,sourceCrop.top,output.getBuffer(),output.getRowStride(),output.getPixelStride(),targetCrop.left,targetCrop.top);}}
/** Copies one plane in two phases: bulk row movement first, watermark alpha second. */
void copyPlane(int plane,ByteBuffer input,int sourceRowStride,int sourcePixelStride,int sourceCropX,int sourceCropY,ByteBuffer output,int targetRowStride,int targetPixelStride,int targetCropX,int targetCropY)throws IOException{int shift=plane==0?1:2,w=width/shift,h=height/shift,source=input.position()+(sourceCropY/shift)*sourceRowStride+(sourceCropX/shift)*sourcePixelStride,target=output.position()+(targetCropY/shift)*targetRowStride+(targetCropX/shift)*targetPixelStride;if(source<0||target<0||source+(long)sourceRowStride*(h-1)+(long)sourcePixelStride*(w-1)>=input.limit()||target+(long)targetRowStride*(h-1)+(long)targetPixelStride*(w-1)>=output.limit())throw new IOException("Codec stride");ByteBuffer in=input.duplicate(),out=output.duplicate();for(int row=0;row<h;row++){int readCursor=source+row*sourceRowStride,writeCursor=target+row*targetRowStride;if(sourcePixelStride==1&&targetPixelStride==1){((Buffer)in).limit(readCursor+w).position(readCursor);((Buffer)out).position(writeCursor);out.put(in);}else for(int col=0;col<w;col++)out.put(writeCursor+col*targetPixelStride,in.get(readCursor+col*sourcePixelStride));}byte[] values=plane==0?luma:(plane==1?blue:red),mask=plane==0?alpha:chromaAlpha;int start=bounds.top/shift,end=bounds.bottom/shift;for(int row=start,index=0;row<end;row++){int writeCursor=target+row*targetRowStride+(bounds.left/shift)*targetPixelStride;for(int col=0,limit=bounds.width()/shift;col<limit;col++,index++){int a=mask[index]&0xFF;if(a==0){writeCursor+=targetPixelStride;continue;}int old=out.get(writeCursor)&0xFF,stamp=values[index]&0xFF;out.put(writeCursor,(byte)((stamp*a+old*(255-a)+127)/255));writeCursor+=targetPixelStride;}}}
}
