/*
 * Holds what the camera and viewer sides share: preferences, localized strings, hex and HMAC
 * helpers, the Keystore-backed camera TLS identity, clip listing, notifications and connection
 * setup. A viewer reaches a camera through Link, which first tries a direct TCP and TLS connection
 * to the host on PORT, then falls back through the internet routes in internet(). For that TLS,
 * the certificate check matches the server's SHA-256 fingerprint against the stored "fp". Outside
 * pairing, Link authenticates with the stored token, while pair and verifyPairRequest run the
 * nonce and HMAC exchange. Dial lets another thread abort a connection in progress by closing the
 * socket it watches.
 */
package com.quadanex.camery;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import org.json.JSONArray;
import org.json.JSONObject;

/** Shared protocol and security primitives. */
final class Core {
    /**
     * cancel sets the flag and takes the transport under the lock but closes it outside, so a
     * connect blocked in another thread is interrupted. Afterwards check and watch throw
     * InterruptedIOException, and tcp then closes the socket it just made.
     */
    static final class Dial{private boolean cancelled;private Closeable transport;synchronized void check()throws InterruptedIOException{if(cancelled)throw new InterruptedIOException("Connection closed");}synchronized void watch(Closeable transport)throws IOException{check();this.transport=transport;}void cancel(){Closeable current;synchronized(this){cancelled=true;current=transport;transport=null;}if(current!=null)try{current.close();}catch(IOException ignored){}}}
    static final int PORT=48216;
    static SharedPreferences prefs(Context c){return c.getSharedPreferences("camery",Context.MODE_PRIVATE);}
    /**
     * "auto" takes the language of the first system locale, so a "ca-ES" locale yields the ca
     * string. Any language other than es or ca gets the English text.
     */
    static String tr(Context c,String es,String ca,String en){String l=prefs(c).getString("lang","auto");if(l.equals("auto"))l=c.getResources().getConfiguration().getLocales().get(0).getLanguage();return l.equals("es")?es:l.equals("ca")?ca:en;}
    /**
     * n random bytes become 2n hex characters, so random(20) gives a 40-character nonce.
     */
    static String random(int n){byte[] b=new byte[n];new SecureRandom().nextBytes(b);return hex(b);}
    /**
     * Masking with 255 keeps a negative byte to two digits: -1 prints as "ff" rather than a
     * sign-extended value.
     */
    static String hex(byte[] b){StringBuilder s=new StringBuilder();for(byte x:b)s.append(String.format(Locale.ROOT,"%02x",x&255));return s.toString();}
    /**
     * SHA-256 over the DER encoding gives 64 lowercase hex characters, the form stored as "fp" and
     * compared in clientContext.
     */
    static String fingerprint(Certificate c)throws Exception{return hex(MessageDigest.getInstance("SHA-256").digest(c.getEncoded()));}
    /**
     * HMAC-SHA256 keyed by the UTF-8 bytes of the secret, returned as hex so it can travel through
     * writeUTF.
     */
    static String proof(String secret,String transcript)throws Exception{Mac m=Mac.getInstance("HmacSHA256");m.init(new SecretKeySpec(secret.getBytes("UTF-8"),"HmacSHA256"));return hex(m.doFinal(transcript.getBytes("UTF-8")));}
    /**
     * MessageDigest.isEqual makes the comparison time independent of where the first differing
     * byte lies, which matters for proofs and fingerprints.
     */
    static boolean same(String left,String right){return MessageDigest.isEqual(left.getBytes(StandardCharsets.UTF_8),right.getBytes(StandardCharsets.UTF_8));}
    /**
     * Synchronized so two concurrent callers cannot both find the alias missing and generate two
     * keys.
     */
    static synchronized CameraIdentity server()throws Exception{KeyStore ks=KeyStore.getInstance("AndroidKeyStore");ks.load(null);
        // An existing "camery-camera" identity stays in use while no "camery-camera-tls2" exists
        // and it passes verifyOnDevice. If it fails, the failure is only logged and a new key is
        // created below.
        if(!ks.containsAlias("camery-camera-tls2")&&ks.containsAlias("camery-camera")){
            try{CameraIdentity old=new CameraIdentity(ks,"camery-camera",null);old.verifyOnDevice();return old;}
            catch(Exception migrate){Log.i("Camery","Camera identity requires migration");}
        }
        // Creates an EC key pair whose self-signed certificate has subject CN=Camery, serial 1 and
        // an expiry 25 years from now. Once this alias exists, the legacy branch above is skipped
        // on every later call.
        if(!ks.containsAlias("camery-camera-tls2")){Calendar now=Calendar.getInstance();Calendar end=(Calendar)now.clone();end.add(Calendar.YEAR,25);KeyPairGenerator g=KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC,"AndroidKeyStore");g.initialize(new KeyGenParameterSpec.Builder("camery-camera-tls2",KeyProperties.PURPOSE_SIGN|KeyProperties.PURPOSE_VERIFY).setDigests("NONE",KeyProperties.DIGEST_SHA256,KeyProperties.DIGEST_SHA384,KeyProperties.DIGEST_SHA512).setCertificateSubject(new X500Principal("CN=Camery")).setCertificateSerialNumber(BigInteger.ONE).setCertificateNotAfter(end.getTime()).build());g.generateKeyPair();}
        // A failure of verifyOnDevice here propagates to the caller, because no further fallback
        // exists.
        CameraIdentity identity=new CameraIdentity(ks,"camery-camera-tls2",null);identity.verifyOnDevice();return identity;
    }
    /**
     * Returns the first IPv4 address of any Wi-Fi network, without requiring it to be site-local.
     * Without Wi-Fi, or when the manager is absent, it falls back to scanning interfaces.
     */
    static String local(Context c){ConnectivityManager manager=c.getSystemService(ConnectivityManager.class);if(manager!=null)for(Network n:manager.getAllNetworks()){NetworkCapabilities capabilities=manager.getNetworkCapabilities(n);LinkProperties properties=manager.getLinkProperties(n);if(properties!=null&&capabilities!=null&&capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))for(LinkAddress address:properties.getLinkAddresses())if(address.getAddress() instanceof Inet4Address)return address.getAddress().getHostAddress();}return local();}
    /**
     * Returns the first site-local, non-loopback IPv4 address. Returns "" when none exists or when
     * enumeration throws.
     */
    static String local(){try{for(NetworkInterface n:Collections.list(NetworkInterface.getNetworkInterfaces()))for(InetAddress a:Collections.list(n.getInetAddresses()))if(a instanceof Inet4Address&&a.isSiteLocalAddress()&&!a.isLoopbackAddress())return a.getHostAddress();}catch(Exception ignored){}return "";}
    static File clips(Context c){File dir=new File(c.getFilesDir(),"events");dir.mkdirs();return dir;}
    /**
     * Only names of exactly thirteen digits plus ".mp4" match. Equal-length digit strings sort the
     * same way as numbers, so a descending sort puts "0000000000002.mp4" before
     * "0000000000001.mp4". A null listing becomes an empty array.
     */
    static File[] files(Context c){File[] fs=clips(c).listFiles((dir,name)->name.matches("[0-9]{13}\\.mp4"));if(fs==null)return new File[0];Arrays.sort(fs,(a,b)->b.getName().compareTo(a.getName()));return fs;}
    static int battery(Context c){return((BatteryManager)c.getSystemService(Context.BATTERY_SERVICE)).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);}
    static String cameraName(Context c){return prefs(c).getString("name",Build.MODEL);}
    static int noteIcon(){return R.drawable.camery_notification;}
    /**
     * The channel is created on every call, which also updates its name. Ongoing notices use a
     * low-importance monitoring channel and are not auto-cancelled. The request code is the hash
     * of the intent URI, so different intents get separate PendingIntents, while an identical one
     * is reused with its extras updated.
     */
    static Notification note(Context c,String channel,String text,boolean ongoing,Intent open){NotificationManager n=c.getSystemService(NotificationManager.class);n.createNotificationChannel(new NotificationChannel(channel,ongoing?Core.tr(c,"Vigilancia de Camery","Vigilància de Camery","Camery monitoring"):Core.tr(c,"Avisos de cámaras","Avisos de càmeres","Camera alerts"),ongoing?NotificationManager.IMPORTANCE_LOW:NotificationManager.IMPORTANCE_DEFAULT));Notification.Builder b=new Notification.Builder(c,channel).setSmallIcon(noteIcon()).setColor(c.getColor(R.color.accent_light)).setContentTitle("Camery").setContentText(text).setOngoing(ongoing).setAutoCancel(!ongoing).setContentIntent(PendingIntent.getActivity(c,open.toUri(0).hashCode(),open,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT));return b.build();}
    /**
     * A malformed stored value yields an empty list instead of an exception.
     */
    static JSONArray cams(Context c){try{return new JSONArray(prefs(c).getString("cams","[]"));}catch(Exception e){return new JSONArray();}}
    static void save(Context c,JSONArray a){prefs(c).edit().putString("cams",a.toString()).apply();}
    static Socket tcp(String host,int port)throws Exception{return tcp(host,port,null);}
    /**
     * The socket is registered with the dial before connecting, so cancel can close it during the
     * 4.5 s connect. Reads then time out after 9 s. On any failure the socket is closed before the
     * exception is rethrown.
     */
    static Socket tcp(String host,int port,Dial dial)throws Exception{Socket socket=new Socket();try{if(dial!=null)dial.watch(socket);socket.connect(new InetSocketAddress(host,port),4500);socket.setSoTimeout(9000);return socket;}catch(Exception e){socket.close();throw e;}}
    /**
     * Reads one byte at a time as a char and returns the text before '\n', without the newline. It
     * throws EOFException at end of stream and IOException after 200 characters with no newline.
     */
    static String line(InputStream in)throws Exception{StringBuilder s=new StringBuilder();while(s.length()<200){int c=in.read();if(c<0)throw new EOFException();if(c=='\n')return s.toString();s.append((char)c);}throw new IOException();}
    static Socket route(String host,String key,String id)throws Exception{return route(host,key,id,null);}
    /**
     * An empty key means a direct connection to the host. Otherwise key is dialled as a host on
     * 48217, and "VIEW id" must be answered with "OK". A non-OK reply allows up to four tries with
     * three 350 ms pauses, while any exception closes the socket and aborts immediately.
     */
    static Socket route(String host,String key,String id,Dial dial)throws Exception{if(key.isEmpty())return tcp(host,PORT,dial);IOException failure=null;for(int i=0;i<4;i++){Socket socket=tcp(key,48217,dial);try{socket.getOutputStream().write(("VIEW "+id+"\n").getBytes("US-ASCII"));if(line(socket.getInputStream()).equals("OK"))return socket;socket.close();failure=new IOException("Offline");if(i<3)Thread.sleep(350);}catch(Exception e){socket.close();throw e;}}throw failure==null?new IOException("Offline"):failure;}
    /**
     * During pairing, any non-empty chain is accepted, since no fingerprint is stored yet.
     * Otherwise the leaf's fingerprint must equal expected. Client certificates are always
     * refused.
     */
    static SSLContext clientContext(final boolean pairing,final String expected)throws Exception{SSLContext c=SSLContext.getInstance("TLS");c.init(null,new TrustManager[]{new X509TrustManager(){public X509Certificate[] getAcceptedIssuers(){return new X509Certificate[0];}public void checkClientTrusted(X509Certificate[] chain,String type)throws CertificateException{throw new CertificateException();}public void checkServerTrusted(X509Certificate[] chain,String type)throws CertificateException{try{if(chain.length<1||!(pairing||same(expected,fingerprint(chain[0]))))throw new IOException();}catch(Exception e){throw new CertificateException(e);}}}},null);return c;}
    /**
     * The layered socket owns the TCP socket, so closing it closes both. Its 12 s timeout replaces
     * the 9 s set in tcp, and a failed handshake closes the underlying socket.
     */
    static SSLSocket handshake(SSLContext context,Socket socket,String host)throws IOException{try{SSLSocket tls=(SSLSocket)context.getSocketFactory().createSocket(socket,host,PORT,true);tls.setSoTimeout(12000);tls.startHandshake();return tls;}catch(IOException|RuntimeException e){socket.close();throw e;}}
    /**
     * Camera side of pairing. An empty pin means no active code, so the viewer gets EXPIRED. Both
     * proofs cover both nonces and the camera fingerprint. Distinct "camera" and "viewer" prefixes
     * keep one side's proof from matching the other's. The viewer proves the code first; a viewer
     * whose proof fails gets an empty proof, so nothing keyed by the code reaches it.
     */
    static boolean verifyPairRequest(DataInputStream in,DataOutputStream out,String pin,String cameraFp)throws Exception{String viewerNonce=in.readUTF();if(pin.isEmpty()){out.writeUTF("EXPIRED");return false;}String serverNonce=random(20);String context=viewerNonce+serverNonce+cameraFp;out.writeUTF(serverNonce);boolean valid=same(in.readUTF(),proof(pin,"viewer"+context));out.writeUTF(valid?proof(pin,"camera"+context):"");return valid;}
    /**
     * Viewer side, mirroring verifyPairRequest. EXPIRED must be checked before sending a proof,
     * since the camera sends nothing more after it. Rights are masked to six bits. A camera that
     * ends the stream before sending them is given 15.
     */
    static JSONObject pair(JSONObject cam,String pin)throws Exception{try(Link link=new Link(cam,true)){String viewerNonce=random(20);link.out.writeUTF("PAIR");link.out.writeUTF(viewerNonce);String serverNonce=link.in.readUTF();String context=viewerNonce+serverNonce+link.fp;if(serverNonce.equals("EXPIRED"))throw new IOException("EXPIRED");link.out.writeUTF(proof(pin,"viewer"+context));if(!same(link.in.readUTF(),proof(pin,"camera"+context)))throw new IOException("Code");if(!link.in.readBoolean())throw new IOException();cam.put("fp",link.fp).put("token",link.in.readUTF()).put("name",link.in.readUTF()).put("id",link.in.readUTF()).put("followRelay",true);try{cam.put("rights",link.in.readInt()&Access.FULL);}catch(IOException older){cam.put("rights",Access.LEGACY_FULL);}}return cam;}
    /**
     * Unless remoteOnly is set, a direct handshake to host is tried first, and its error is kept
     * as the default failure. remoteOnly skips it and uses host "camery" when none is stored.
     * internet() then tries InternetRelay, where a failure ends a remoteOnly Link, next a relay
     * route via Remote.relayFor, and last a valid remembered onion address, checking cancel
     * between steps. Without pairing, the link sends AUTH with the token and needs true back.
     */
    static class Link implements Closeable{static final String LOCAL="local",INTERNET="internet";final SSLSocket socket;final DataInputStream in;final DataOutputStream out;final String fp,route;Link(JSONObject cam,boolean pairing)throws Exception{this(cam,pairing,null);}Link(JSONObject cam,boolean pairing,Dial cancel)throws Exception{this(cam,pairing,cancel,false);}static Link remoteOnly(JSONObject cam,Dial cancel)throws Exception{return new Link(cam,false,cancel,true);}private Link(JSONObject cam,boolean pairing,Dial cancel,boolean remoteOnly)throws Exception{if(cancel!=null)cancel.check();SSLContext context=clientContext(pairing,cam.optString("fp"));IOException directFailure=null;SSLSocket candidate=null;String host=remoteOnly?cam.optString("host","camery"):cam.getString("host");if(!remoteOnly)try{candidate=handshake(context,tcp(host,PORT,cancel),host);}catch(IOException local){directFailure=local;}route=candidate==null?INTERNET:LOCAL;socket=candidate==null?internet(context,cam,host,cancel,remoteOnly,directFailure):candidate;try{fp=fingerprint(socket.getSession().getPeerCertificates()[0]);in=new DataInputStream(socket.getInputStream());out=new DataOutputStream(socket.getOutputStream());if(!pairing){out.writeUTF("AUTH");out.writeUTF(cam.getString("token"));if(!in.readBoolean())throw new IOException("Access");}}catch(Exception e){socket.close();throw e;}}private static SSLSocket internet(SSLContext context,JSONObject cam,String host,com.quadanex.camery.Core.Dial cancel,boolean remoteOnly,IOException fallback)throws Exception{if(cancel!=null)cancel.check();IOException failure=fallback;if(remoteOnly||InternetRelay.available(cam))try{return handshake(context,InternetRelay.dial(cam,cancel),host);}catch(IOException relay){failure=relay;if(remoteOnly)throw failure;}if(cancel!=null)cancel.check();String relay=Remote.relayFor(Remote.app,cam);if(!relay.isEmpty())try{return handshake(context,route(host,relay,cam.optString("id"),cancel),host);}catch(IOException routed){failure=routed;}if(cancel!=null)cancel.check();String onion=Remote.remembered(cam);if(Remote.valid(onion))return handshake(context,Remote.onion(onion,cancel),onion);throw failure==null?new IOException("Camera route unavailable"):failure;}public void close()throws IOException{socket.close();}}}
