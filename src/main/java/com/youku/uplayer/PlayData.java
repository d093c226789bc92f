/*
 * Holds the playback state of the one current video in static fields shared across the process:
 * ids, title, duration, progress, retry count, head and tail markers, languages, points, HLS
 * addresses and per-format segment lists. Segments arrive through addSeg keyed by a stream-type
 * code, and getvSeg hands them back. getUrl turns the FLV list into playlist text, isUrlOK checks
 * that list, and the hasM3u8 methods report which format lists exist. clear() resets most fields
 * between videos; the head and tail flags and positions, series, native-play, stage and web-view
 * URL survive it. Only getPoints is synchronized; every other access is unguarded.
 */
package com.youku.uplayer;

import android.text.Html;

import com.youku.util.LogOutput;
import com.youku.vo.ItemSeg;

import java.util.ArrayList;
import java.util.Vector;

public class PlayData {

    /**
     * These codes are the stream_type strings that addSeg and getvSeg compare against; only "5",
     * "1" and "7" have their own segment lists.
     */
    public static final String FORMAT_MP4 = "1"; // MP4
    public static final String FORMAT_3GP = "2"; // 3GP
    public static final String FORMAT_3GPHD = "4"; // 3GPHD
    public static final String FORMAT_FLV_HD = "5"; // FLV HD
    public static final String FORMAT_M3U8 = "6"; // hls m3u8
    public static final String FORMAT_HD2 = "7"; // 720p

    public static final String HEAD_POINT = "head";
    public static final String STORY_POINT = "story";
    public static final String TAIL_POINT = "tail";
    public static final String STANDARD_POINT = "standard";

    public static final String PLAY_TYPE_LOCAL = "local";
    public static final String PLAY_TYPE_NET = "net";

    private static String videoLanguage = null;
    private static String mTitle = ""; // 标题
    public static String serialTitle; // 剧集的名字
    private static String videoId;// 视频id
    private static String id; // 视频forward
    private static int videoStage = 0;
    private static int progress;
    private static int retryTimes; // IP切换次数
    private static int code;
    /**
     * Written either directly or through setPlayType; both reach the same static field.
     */
    public static String playType; // 播放的视频是网络视频还是本地视频 (="local" or "net")
    private static String weburl; // 视频
    /**
     * Both duration setters ignore values of zero or less, so an earlier duration stays until
     * clear() sets it to 0.
     */
    private static int duration; // 视频时长(单位:毫秒,例如30s则为30000)
    private static boolean isCached;
    private static boolean isSeries = false; //连续播放
    private static boolean nativePlay = false; //原生播放
    private static String netStatus;
    private static String showId; //用于切换说
    public static String reputation;// 用户的reputation
    private static ArrayList<Language> languages;
    private static int httpResponseCode;
    private static boolean ikuConnected = false;
    private static String url;
    private static boolean hasHead = false;
    private static boolean hasTail = false;
    private static int headPosition = 0;
    private static int tailPosition = 0;
    
    /**
     * Filled by the untyped addSeg, but makeUrl replaces it with the FLV list on every getUrl
     * call.
     */
    private static Vector<ItemSeg> vSeg; //平台返回来的节点分段有可能只有一种清晰度

    private static Vector<ItemSeg> vSegFlv; //分别保存flv
    private static Vector<ItemSeg> vSegMp4; //mp4  
    private static Vector<ItemSeg> vSegHd2; //超清 

    /*hls*/
    private static String m3u8SD = null;
    private static String m3u8HD = null;
    private static String m3u8HD2 = null;
    private static int m3u8SDDuration = 0;
    private static int m3u8HDDuration = 0;
    private static int m3u8HD2Duration = 0;
    private static ArrayList<Point> pointArray;
    
    /*用于获取清晰度*/
    private static String webViewUrl = null;

    public static String getVideoLanguage() {
        return videoLanguage;
    }

    public static void setVideoLanguage(String videoLanguage) {
        PlayData.videoLanguage = videoLanguage;
    }
    public static boolean isNativePlay() {
        return nativePlay;
    }

    public static void setNativePlay(boolean nativePlay) {
        PlayData.nativePlay = nativePlay;
    }

    public static boolean isSeries() {
        return isSeries;
    }

    public static void setSeries(boolean isSeries) {
        PlayData.isSeries = isSeries;
    }

    public static int getVideoStage() {
        return videoStage;
    }

    /**
     * 设置用户状态 videoStage={0:未登陆状态,1:普通用户,2:单片收费,3:包月收费}
     * 
     * @param videoStage
     */
    public static void setVideoStage(int videoStage) {
        PlayData.videoStage = videoStage;
    }

    public static void setStatus(String status) {
        netStatus = status;
    }

    public static String getStatus() {
        return netStatus;
    }

    public static void setHttpResponseCode(int code) {
        httpResponseCode = code;
    }

    public static int getHttpResponseCode() {
        return httpResponseCode;
    }

    public static void setWeburl(String u) {
        weburl = u;
    }

    public static String getWeburl() {
        return weburl;
    }

    /**
     * Counts switches made for the current video; clear() and clearnRetryTimes reset it to 0.
     */
    public static void addRetryTimes() {
        retryTimes++;
    }

    public static void setRetryTimes(int times) {
        retryTimes = times;
    }

    public static int getRetryTimes() {
        return retryTimes;
    }

    public static void clearnRetryTimes() {
        retryTimes = 0;
    }
    
    public static void setUrl(String u) {
        url = u;
    }

    public static String getUrl() {
        // The value stored by setUrl is not used here; it is returned by getUrl_M3U8 instead.
        return makeUrl();
    }
    
    private static String makeUrl() {
        String u = "";
        // Side effect: vSeg now refers to the same Vector as vSegFlv, so a later untyped addSeg
        // appends to the FLV list.
        vSeg = vSegFlv;
        // The target duration is written in milliseconds, as getDurationMills holds it, e.g. 30000
        // for a 30 s video.
        u = "#PLSEXTM3U\n"
        + "#EXT-X-TARGETDURATION:" + PlayData.getDurationMills() + "\n"
        + "#EXT-X-DISCONTINUITY\n";
        if (vSeg != null && vSeg.size() > 0) {
            for (int i = 0; i < vSeg.size(); i++) {
                // Each segment adds two lines, its seconds after "#EXTINF:" and then its URL, in
                // the order the segments were added.
                u += "#EXTINF:" + vSeg.get(i).get_Seconds() + "\n";
                u += vSeg.get(i).get_Url() + "\n";
            } 
            u += "#EXT-X-ENDLIST\n";
            return u;
        }
        // An empty string, not null, when no FLV segments exist, so callers must check for
        // emptiness.
        return "";
    }

    public static String getUrl_M3U8() {
        return url;
    }
    
    public static boolean isCached() {
        return PlayData.isCached;
    }

    public static void setCached(boolean isCached) {
        PlayData.isCached = isCached;
    }

    public static void setTitle(String title) {
        // A null or blank title is ignored and the previous title stays. HTML entities are
        // decoded, e.g. "Tom &amp; Jerry" becomes "Tom & Jerry"; if decoding throws, the raw text
        // is trimmed instead.
        if (title != null && title.trim().length() > 0) {
            try {
                mTitle = Html.fromHtml(title).toString().trim();
            } catch (Exception e) {
                mTitle = title.toString().trim();
            }
        }
    }
    public static String getTitle() {
        return mTitle;
    }
    public static void setVid(String vid) {
        PlayData.videoId = vid;
    }

    public static String getVid() {
        return PlayData.videoId;
    }


    public static void setid(String Id) {
        PlayData.id = Id;
    }

    public static String getId() {
        return PlayData.id;
    }

    public static void setShowId(String showId) {
        PlayData.showId = showId;
    }

    public static String getShowId() {
        return PlayData.showId;
    }

    public static void setProgress(int progress) {
        PlayData.progress = progress;
    }

    public static int getProgress() {
        // Negative stored progress is reported as 0.
        return progress > 0 ? progress : 0;
    }

    public static void setCode(int code) {
        PlayData.code = code;
    }

    public static int getCode() {
        return code;
    }

    /**
     * Created on first use, so callers always receive a list they can add to; clear() drops it and
     * the next call starts a new empty one.
     */
    public static synchronized ArrayList<Point> getPoints() {
        if (pointArray == null) {
            pointArray = new ArrayList<Point>();
        }
        return pointArray;
    }

    public static void clear() {
        // After clear() getTitle returns null until a non-blank title is set.
        mTitle = null;
        id = null;
        videoId = null;
        showId = null;
        progress = 0;
        retryTimes = 0;
        code = 0;
        videoLanguage = null;
        playType = null;
        weburl = null;
        duration = 0;
        isCached = false;
        netStatus = null;
        pointArray = null;
        languages = null;
        httpResponseCode = 0;
        ikuConnected = false;
        url = null;
        vSeg = null;
        m3u8SD = null;
        m3u8HD = null;
        m3u8HD2 = null;
        vSegFlv = null;
        vSegMp4 = null;
        vSegHd2 = null; 
        m3u8SDDuration = 0;
        m3u8HDDuration = 0;
        m3u8HD2Duration = 0;
        reputation = null;
        showId = null;
        serialTitle = null;
    }

    public static boolean isUrlOK() {
        boolean isOK = false;
        // Only the FLV list is checked; MP4 and HD2 segments play no part in the result.
        Vector<ItemSeg> vSeg = getvSeg(FORMAT_FLV_HD);
        if (vSeg != null && vSeg.size() > 0) {
            for (int i = 0; i < vSeg.size(); i++) {
                ItemSeg itemSeg = vSeg.get(i);
                if (itemSeg != null
                        && (itemSeg.get_Url() != null
                        && itemSeg.get_Url().trim().length() > 0)
                        && itemSeg.get_Seconds() > 0) {
                    isOK = true;
                } else {
                    // One segment with a blank URL or with zero or fewer seconds makes the whole
                    // list fail. A null or empty list also yields false, because the loop never
                    // runs.
                    isOK = false;
                    break;
                }
            }
        }
        return isOK;
    }

    public static class Language {
        public String lang = null;
        public String vid = null;
        public boolean isDisplay = false;
        public String langCode;
    }

    public static class Point {
        public String type;
        public double start;
        public String desc;
        public String title;
    }
    /**
     * Untyped add into vSeg; the list is created on first use.
     */
    public static void addSeg(ItemSeg seg) {
        if (vSeg == null) {
            vSeg = new Vector<ItemSeg>();
        }
        vSeg.add(seg);
    }
    
    /**
     * Codes other than "5", "1" and "7" (for example "2" or "6") are dropped without any message.
     */
    public static void addSeg(ItemSeg seg, String stream_type) {
        if (FORMAT_FLV_HD.equals(stream_type)) {
            if (vSegFlv == null) {
                vSegFlv = new Vector<ItemSeg>();
            }
            vSegFlv.add(seg);
        } else if (FORMAT_MP4.equals(stream_type)) {
            if (vSegMp4 == null) {
                vSegMp4 = new Vector<ItemSeg>();
            }
            vSegMp4.add(seg);
        } else if (FORMAT_HD2.equals(stream_type)) {
            if (vSegHd2 == null) {
                vSegHd2 = new Vector<ItemSeg>();
            }
            vSegHd2.add(seg);
        }
    }
    /**
     * Returns the stored Vector itself, so changes made by the caller alter the shared state;
     * unknown codes give null.
     */
    public static Vector<ItemSeg> getvSeg(String m3u8) {
        if (FORMAT_FLV_HD.equals(m3u8)) {
            return vSegFlv;
        } else if (FORMAT_MP4.equals(m3u8)) {
            return vSegMp4;
        } else if (FORMAT_HD2.equals(m3u8)) {
            return vSegHd2;
        } else {
            return null;
        }
        
    }


    /**
     * An instance method, but it empties the static url and vSeg that all callers share; the
     * per-format lists are left as they are.
     */
    public void destroy() {
        url = null;
        try {
            if (vSeg != null) {
                vSeg.removeAllElements();
            }
        } catch (Exception e) {
            LogOutput.log("PlayData", "PlayData.destroy()" + e);
        } finally {
            vSeg = null;
        }
        
    }
    
    public static void setIkuConnected(boolean flag) {
        ikuConnected = flag;
    }

    public static boolean isIkuConnected() {
        return ikuConnected;
    }

    public static boolean isHasHead() {
        return hasHead;
    }

    public static void setHasHead(boolean hasHead) {
        PlayData.hasHead = hasHead;
        // Clearing the flag sets the position to -1. Setting the flag to true leaves the position
        // unchanged, so call setHeadPosition after it.
        if (!hasHead) headPosition = -1;
    }

    public static boolean isHasTail() {
        return hasTail;
    }

    public static void setHasTail(boolean hasTail) {
        PlayData.hasTail = hasTail;
        if (!hasTail) tailPosition = -1;
    }

    public static int getHeadPosition() {
        return headPosition;
    }

    public static void setHeadPosition(int headPosition) {
        PlayData.headPosition = headPosition;
    }

    public static int getTailPosition() {
        return tailPosition;
    }

    public static void setTailPosition(int tailPosition) {
        PlayData.tailPosition = tailPosition;
    }
    public static String getM3u8HD2() {
        return m3u8HD2;
    }

    public static void setM3u8HD2(String m3u8hd2) {
        m3u8HD2 = m3u8hd2;
    }

    public static int getM3u8HD2Duration() {
        return m3u8HD2Duration;
    }

    public static void setM3u8HD2Duration(int m3u8hd2Duration) {
        m3u8HD2Duration = m3u8hd2Duration;
    }

    public static String getM3u8SD() {
        return m3u8SD;
    }
    public static void setM3u8SD(String m3u8sd) {
        m3u8SD = m3u8sd;
    }
    public static String getM3u8HD() {
        return m3u8HD;
    }
    public static void setM3u8HD(String m3u8hd) {
        m3u8HD = m3u8hd;
    }

    public static int getM3u8SDDuration() {
        return m3u8SDDuration;
    }

    public static void setM3u8SDDuration(int m3u8sdDuration) {
        m3u8SDDuration = m3u8sdDuration;
    }

    public static int getM3u8HDDuration() {
        return m3u8HDDuration;
    }

    public static void setM3u8HDDuration(int m3u8hdDuration) {
        m3u8HDDuration = m3u8hdDuration;
    }

    public static boolean hasM3u8SD() {
        // The SD check maps to the FLV list, HD to MP4 and HD2 to HD2. Each becomes true once one
        // segment of that code has been added; the m3u8 strings are not consulted.
        return getvSeg(FORMAT_FLV_HD) != null;
    }

    public static boolean hasM3u8HD() {
        return getvSeg(FORMAT_MP4) != null;
    }

    public static boolean hasM3u8HD2() {
        return getvSeg(FORMAT_HD2) != null;
    }

    /**
     * 获取当前视频的语言列表
     * 
     * @return
     */
    public static ArrayList<Language> getLanguage() {
        // Created lazily, like the point list, so the caller always gets a list it can fill.
        if (languages == null) {
            languages = new ArrayList<Language>();
        }
        return languages;
    }

    public static boolean isContainLanguage(String lang) {
        boolean contain = false;
        if (languages != null && languages.size() != 0) {
            for (int i = 0; i < languages.size(); i++) {
                // Matches on the lang field. lang must not be null when the list has entries,
                // since equals is called on it.
                if (lang.equals(languages.get(i).lang)) {
                    contain = true;
                    break;
                }
            }
        }
        return contain;
    }


    public static void setWebViewUrl(String u) {
        webViewUrl = u;
    }

    public static String getWebViewUrl() {
        return webViewUrl;
    }
    
    public static void setDurationSecs(double d) {
        if (d <= 0) return;
        // Converts seconds to milliseconds with truncation, e.g. 12.5 gives 12500 and 1.0009 gives
        // 1000.
        duration = (int) (d * 1000);
    }
    
    public static void setDurationMills(int i) {
        if (i > 0) duration = i;
    }
    
    public static int getDurationMills() {
        return duration;
    }

    public static String getPlayType() {
        return playType;
    }

    public static void setPlayType(String type) {
        playType = type;
    }
}
