/*
 * Reads assets/bgm.json once, at construction, and keeps its "data" array and its volume, takeover
 * and keepFile settings. Its methods then look up BGM entries: the default entry, the raw resource
 * ids of an entry's intro and main files, its loop flag, and which entry matches a page URL or a
 * sound file name. Single-entry lookups find an entry by its "id" field through getObjectFromId.
 * The scanning methods pass each loop position 0..length-1 as that id and return the position, so
 * they reach only entries whose id lies in that range.
 */
package jp.melvoza.game.android.ahg.manager;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;

import jp.melvoza.game.android.ahg.setting.GameSetting;
import jp.melvoza.game.android.ahg.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("Duplicates")
public class BgmJsonManager {
    private Context context = null;
    private static final String TAG = BgmJsonManager.class.getSimpleName();

    /**
     * Stays null when the file is unreadable or empty, when it fails to parse before "data", or
     * when it has no "data" key. setBgmEnable turns each of these cases into bgmEnable = false.
     */
    private JSONArray bgmDict = null;

    /**
     * A boxed Boolean. initialize always ends by setting it through setBgmEnable, so it is
     * non-null once the constructor returns.
     */
    private Boolean bgmEnable;

    /**
     * Stays -1 when bgm.json has no "volume" key.
     */
    private float defaultVolume = -1;

    private boolean isTakeOver = false;
    /**
     * Defaults to true when bgm.json has no "keepFile" key.
     */
    private boolean isKeepFile = true;

    public BgmJsonManager(Context context) {
        this.context = context;

        initialize();
    }

    private void initialize() {
        String jsonStr = getBgmJsonString();

        // An empty string means the read failed, so parsing is skipped and bgmDict stays null.
        if(!jsonStr.equals("")){
            try {
                JSONObject obj = new JSONObject(jsonStr);

                if (obj.has("data")){
                    bgmDict	= obj.getJSONArray("data");
                }

                if (obj.has("volume")){
                    // Volume is read as a string and then parsed. For example, "0.8" becomes 0.8f.
                    // A non-numeric value throws NumberFormatException, which the JSONException
                    // catch below does not handle.
                    defaultVolume = Float.parseFloat(obj.getString("volume"));
                }

                if (obj.has("takeover")){
                    isTakeOver = obj.getBoolean("takeover");
                }

                if (obj.has("keepFile")){
                    isKeepFile = obj.getBoolean("keepFile");
                }

            } catch (JSONException e) {
                // If parsing fails, keys read before the failure keep their values and the others
                // keep their defaults.
                e.printStackTrace();
            }
        }

        // Runs last, so it overrides any bgmEnable = false set while reading the file. The result
        // is still false in that case, because bgmDict stays null.
        setBgmEnable();
    }

    public boolean isBGMTakeOver() {
        return isTakeOver;
    }

    public boolean isBGMKeepFile() {
        return isKeepFile;
    }

    /*
        bgm.json に入っているデフォルトに設定されているBGMのID
     */
    public int getDefaultId(){
        try
        {
            // Each position is looked up as an id. The first entry whose "default" is true wins.
            for (int count = 0; count < bgmDict.length(); count++)
            {
                JSONObject obj = getObjectFromId(count);

                // If an entry lacks "default", getBoolean throws. The catch is outside the loop,
                // so the search ends there and returns -1.
                if (obj != null && obj.getBoolean("default")){
                    return obj.getInt("id");
                }
            }
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
        return -1;
    }

    /*
	assets/bgm.json を読み込んで文字列にして返す
	JSON形式

	{
		"volume": string (float),
		"takeover": bool,
		"keepFile": bool,
		"data": [
			{
				"id": integer (int),
				"default": bool,
				"item": {
					"intro": string,
					"main": string,
					"loop": bool,
					"url_type": string,
					"urls": array,
					"queryParams": array
				}
			}
		]
	}

	読み込めない、または data が空の場合は bgmEnable=false になる

	intro/main: raw リソース名。空文字の場合は -1 を返す
	url_type: "suffix" の場合は URL 末尾が urls の要素と一致するかで判定する
	          それ以外の場合は GAME_DOMAIN + urls の要素（末尾スラッシュは除く）を URL が含むかで判定し、
	          さらに queryParams があればクエリ文字列がいずれかを含むかで判定する
	*/

    public String getBgmJsonString() {
        String jsonStr = "";

        try {
            InputStream is = context.getAssets().open("bgm.json");
            // The buffer is sized from available(), and one read call fills it.
            int size = is.available();

            byte[] buffer = new byte[size];

            int readNum = is.read(buffer);

            // 読み取ったバイト数 0 以下は読み込みエラー
            if (readNum > 0) {
                // Decoded with the platform default charset.
                jsonStr = new String(buffer);
            }
            else
            {
                // Force BGM function disable !
                LogUtil.w("AHG@ debug BgmJsonManager getIdFromUrl() Failed to read bgm.json. Force set bgmEnable to false.");
                bgmEnable = false;
            }

            is.close();
        } catch (IOException e) {
            bgmEnable = false;
            e.printStackTrace();
        }

        return jsonStr;
    }

    public Boolean getBgmEnable() {
        return bgmEnable;
    }

    // data が空でなければ BGM を有効にする
    private void setBgmEnable() {
        // For example, a "data" array with 3 entries gives true, while a missing or empty array
        // gives false.
        bgmEnable = !(bgmDict == null || bgmDict.length() == 0);
    }

    /**
     * Linear scan that matches the entry's "id" field, not its position. When ids repeat, the
     * first match wins. An entry without an int "id" throws and is skipped. Returns null if no
     * entry matches.
     */
    private JSONObject getObjectFromId(int id){
        for (int count = 0; count < bgmDict.length(); count++)
        {
            try
            {
                JSONObject jsonObject = bgmDict.getJSONObject(count);
                if(jsonObject.getInt("id") == id){
                    return jsonObject;
                }
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Returns null when no entry has this id or when the entry has no "item" object.
     */
    private JSONObject getItemObjectFromId(int id){
        try {
            // 指定ID のエントリが保持する item を取得
            JSONObject obj = getObjectFromId(id);

            if(obj != null){
                return obj.getJSONObject("item");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns -1 when the entry has no item or intro is "". A name with no raw resource yields 0
     * from getIdentifier. A missing "intro" key throws JSONException to the caller.
     */
    public int getIntroFileId(int id) throws JSONException {
        int fileId = -1;

        JSONObject itemObj = getItemObjectFromId(id);
        if(itemObj != null) {
            String fName = itemObj.getString("intro");
            if(!fName.equals("")){
                fileId = context.getResources().getIdentifier(fName, "raw", context.getPackageName());
            }
        }

        return fileId;
    }

    /**
     * Same rules as getIntroFileId, but for the "main" key.
     */
    public int getMainFileId(int id) throws JSONException {
        int fileId = -1;

        JSONObject itemObj = getItemObjectFromId(id);
        if(itemObj != null) {
            String fName = itemObj.getString("main");
            if(!fName.equals("")){
                fileId = context.getResources().getIdentifier(fName, "raw", context.getPackageName());
            }
        }

        return fileId;
    }

    /**
     * Returns false when no entry has this id. A missing "loop" key throws JSONException.
     */
    public boolean getLoop(int id) throws JSONException {
        JSONObject itemObj = getItemObjectFromId(id);
        if(itemObj != null){
            return itemObj.getBoolean("loop");
        }
        else{
            return false;
        }
    }

    public int getIdFromUrl(String url) throws JSONException {
        // bgm.json がないか中身が空、または URL が空の場合は -1 を返す
        if(!bgmEnable || TextUtils.isEmpty(url)){
            return -1;
        }

        String queryString = null;
        int result = -1;

        // クエリパラメータトリミング
        if(url.contains("?")){
            queryString = url.substring(url.indexOf("?") + 1, url.length());
            url = url.substring(0, url.indexOf("?"));
            LogUtil.d("AHG@ debug BgmJsonManager getIdFromUrl() URL = "+url);
            LogUtil.d("AHG@ debug BgmJsonManager getIdFromUrl() QUERY = "+queryString);
        }
        else{
            LogUtil.d("AHG@ debug BgmJsonManager getIdFromUrl() URL = "+url);
        }

        // Entries are tried in array order, and the first match ends the search. The returned
        // value is the loop position.
        for (int count = 0; count < bgmDict.length(); count++)
        {
            JSONObject itemObj = getItemObjectFromId(count);
            String urlType;

            if(itemObj != null) {
                urlType = itemObj.getString("url_type");
            }
            else{
                // item が定義されていない場合は url_type をデフォルトとして扱う
                urlType = "default";
                LogUtil.w("AHG@ debug BgmJsonManager getIdFromUrl() url_type is not defined. Force set to default. URL = "+url);
            }

            if(itemObj != null) {
                // A missing "urls" key or "url_type" key throws JSONException out of this method.
                JSONArray urls	= itemObj.getJSONArray("urls");

                for(int i=0; i<urls.length(); ++i)
                {
                    // A "suffix" entry matches when url ends with an element of urls. Its query is
                    // never checked.
                    if(urlType.equals("suffix")){
                        // URL 末尾のみで判断する suffix urlType
                        String str = urls.getString(i);

                        // suffix type では クエリパラメータチェックをしない
                        if(url.endsWith(str)){
                            LogUtil.d("AHG@ debug BgmJsonManager getIdFromUrl() PATTERN MATCH URL. urlType=suffix");
                            // The break leaves only the urls loop. The check below then leaves the
                            // entries loop.
                            result = count;
                            break;
                        }
                    }
                    else{
                        // GAME_DOMAIN + urls の要素を、末尾スラッシュを除いて URL に含まれるかで判定する
                        String str = GameSetting.GAME_DOMAIN+urls.getString(i);
                        // A trailing slash is dropped, so the prefix also matches a trimmed URL
                        // without one. For example, GAME_DOMAIN+"event/" becomes
                        // GAME_DOMAIN+"event". That prefix matches ".../event" and also
                        // ".../event/12", because the test is contains.
                        if(str.substring(str.length() - 1, str.length()).equals("/")){
                            str = str.substring(0, str.length() - 1);
                        }

                        if(url.contains(str)){
                            // URL一致時 さらにクエリパラメータで絞り込む
                            if(isMatchQueryString(itemObj, queryString)){
                                LogUtil.d("AHG@ debug BgmJsonManager getIdFromUrl() PATTERN MATCH URL. urlType="+urlType+", queryString = "+queryString);
                                result = count;
                                break;
                            }
                        }
                    }
                }

                if(result != -1){
                    break;
                }
            }
            else{
                LogUtil.w("AHG@ debug BgmJsonManager getIdFromUrl() No define item. id = "+count);
            }
        }

        LogUtil.d("AHG@ debug BgmJsonManager getIdFromUrl() Result id="+result);
        return result;
    }

    // queryParams の指定があれば、クエリ文字列がいずれかの値を含む場合のみ一致とする
    private boolean isMatchQueryString(JSONObject jsonObject, String queryString) throws JSONException {
        // Returns true when the entry has no queryParams, when queryParams is empty, or when the
        // URL had no query. Otherwise it returns true only when some param is a substring of the
        // query. For example, param "mode=2" matches "id=5&mode=2" and also "mode=25", but not
        // "mode=3".
        boolean matched = true;

        // クエリパラメータチェックが不要
        if(!jsonObject.has("queryParams") || TextUtils.isEmpty(queryString)){
            LogUtil.d("AHG@ debug BgmJsonManager matchQueryString() PATTERN MATCH QUERY(No queryParams or queryString is empty)");
            return matched;
        }

        JSONArray queryParams = jsonObject.getJSONArray("queryParams");

        if(queryParams == null || queryParams.length() == 0){
            LogUtil.d("AHG@ debug BgmJsonManager matchQueryString() PATTERN MATCH QUERY(queryParams is empty)");
            return matched;
        }

        for(int prmIdx=0; prmIdx<queryParams.length(); ++prmIdx) {
            if(queryString.contains(queryParams.getString(prmIdx))){
                LogUtil.d("AHG@ debug BgmJsonManager matchQueryString() PATTERN MATCH QUERY. queryString="+queryString+", queryParam="+queryParams.getString(prmIdx));
                return matched;
            }
        }

        LogUtil.d("AHG@ debug BgmJsonManager matchQueryString() PATTERN NOT MATCH QUERY. queryString="+queryString);
        return false;
    }

    /**
     * Returns -1 when bgm.json has no volume.
     */
    public float getVolume() {
        return defaultVolume;
    }

    /**
     * Returns the position of the first entry whose intro or main name equals soundFileName
     * exactly, or -1 when none matches or BGM is disabled. An entry missing either key throws, is
     * logged, and is skipped.
     */
    public int getBgmJsonId(String soundFileName) {
        int result = -1;

        if(bgmEnable){
            for (int count = 0; count < bgmDict.length(); count++)
            {
                JSONObject itemObj = getItemObjectFromId(count);
                if(itemObj != null) {
                    try {
                        String introFileName = itemObj.getString("intro");
                        String mainFileName = itemObj.getString("main");

                        if(introFileName.equals(soundFileName) || mainFileName.equals(soundFileName)){
                            result = count;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if(result != -1){
                        break;
                    }
                }
            }
        }

        return result;
    }

}
