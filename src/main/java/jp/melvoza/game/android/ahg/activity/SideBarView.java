/*
 * Builds a game's side menu from a bundled sidebar.json: a user cell with name and icon, a menu
 * section from the JSON "data" array, an optional sound section with up to three on/off switches
 * and a volume seek bar, and a debug section outside production. The constructor fills the
 * app-level flags and menu array through prepareJson, and the overridden getSectionCount,
 * getCellCount, getSectionView and getCellView then read them to answer by section and index.
 * sectionKind maps section positions to kinds when the sound section is absent. The BGM, volume
 * and filler code casts the context to MainActivity, and destroy() clears all held references and
 * flags.
 */
package jp.melvoza.game.android.ahg.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.melvoza.game.android.ahg.R;
import jp.melvoza.game.android.ahg.analytics.GoogleAnalyticsManager;
import jp.melvoza.game.android.ahg.data.MelvozaUserData;
import jp.melvoza.game.android.ahg.manager.BgmVolumeManager;
import jp.melvoza.game.android.ahg.util.DebugEnableUtil;
import jp.melvoza.game.android.ahg.util.LogUtil;
import jp.melvoza.game.android.ahg.util.SoundEnableUtil;
import jp.melvoza.game.android.ahg.util.UserUtil;
import jp.melvoza.game.android.ahg.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SideBarView extends BaseSideBarView {
	public static enum CellHighlightMode {
		Default,
		Light,
		Dark		
	}
	/**
	 * Matched as a substring of each menu cell's URL; the most recently built matching cell
	 * becomes incentiveCell.
	 */
	public static String INCENTIVE_WALL_URL = "IncentiveWall"; 
	
	// client variables
	private Context context = null;
	private boolean enabledJson = false;
	private JSONArray cellJsonArray = null;
	private boolean appIsBgmEnable = false;
	private boolean appIsSeEnable = false;
	private boolean appIsNotifiSeEnable = false;
	private boolean appIsVolumeEnable = false;
	
	/**
	 * Replaced in the constructor by the subclass's getMenuCellHighlightMode(); it picks the touch
	 * tint for menu cells.
	 */
	private CellHighlightMode menuCellHighlightMode = CellHighlightMode.Default;
	
	// UI variables
	private int cellWidth = 0;
	private int windowHeight = 0;
	private SideBarCellView userCell = null;
	private SideBarCellView incentiveCell = null;
	private SideBarCellView switchCell = null;
	private SideBarCellView debugCell = null;
	
	// アプリから来る enum 型に関しては、抽象メソッド(+プロパティ)で適切な型・値で返す
	abstract protected CellHighlightMode getMenuCellHighlightMode();
	/**
	 * Both abstract getters are called from this class's constructor, before any subclass field
	 * initializer has run, so a subclass field read there still holds its default value.
	 */
	abstract protected int getSideBarWidth();
	abstract protected void logout();

	// Google Analytics variables
	private String triggerWebUrl = null;
	private String GA_CATEGORY_SIDEBAR = "サイドバー";
	private String GA_ACTION_POSTFIX = "メニュー押下";
	private String GA_ACTION_BGM_ON = "BGMスイッチON";
	private String GA_ACTION_BGM_OFF = "BGMスイッチOFF";
	private String GA_ACTION_SE_ON = "SEスイッチON";
	private String GA_ACTION_SE_OFF = "SEスイッチOFF";
	private String GA_ACTION_NOTICE_ON = "通知スイッチON";
	private String GA_ACTION_NOTICE_OFF = "通知スイッチOFF";
	private String GA_ACTION_VOLUME = "音量設定";
	
	public SideBarCellView getUserCell() {
		return userCell;
	}
	
	public SideBarCellView getIncentiveCell() {
		return incentiveCell;
	}
	
	public SideBarCellView getSwitchCell() {
		return switchCell;
	}

	public SideBarCellView getDebugCell() {
		return debugCell;
	}

	public SideBarView(Context context) {
		super(context);
		this.context = context;

	  // Read once here; later changes to the subclass's answer are not picked up.
	  menuCellHighlightMode = getMenuCellHighlightMode();
		
		// サイドバーの横幅と、スペースブランクのサイズ計算に利用
		this.cellWidth = getSideBarWidth();
		// Kept for setSpaceBlank*, which sizes the filler from this height.
		this.windowHeight = Util.getAppHeight(context);
		setLayoutParams(new LinearLayout.LayoutParams(cellWidth, LinearLayout.LayoutParams.MATCH_PARENT));
		// The JSON must be parsed before draw(): the flags and cellJsonArray read by the section
		// and cell methods are set here, and an empty file hides the whole view instead.
		prepareJson();
		draw();
	}

	/**
	 * Every one of the three modes yields black at alpha 68 of 255 (about 27%), applied with the
	 * DARKEN mode from the next method when a menu cell is pressed.
	 */
	protected int getMenuCellHighlightColor() {
		int color;
		switch(menuCellHighlightMode) {
			case Default:
			case Light:
				color = Color.argb(68, 0, 0, 0);
				break;
			case Dark:
				color = Color.argb(68, 0, 0, 0);
				break;
			default:
				color = Color.argb(34, 255, 255, 255);
				break;
		}
		return color;
	}
	
	protected PorterDuff.Mode getMenuCellHighlightPorterDuffMode() {
		PorterDuff.Mode mode;
		switch(menuCellHighlightMode) {
			case Default:
			case Light:
				mode = PorterDuff.Mode.DARKEN;
				break;
			case Dark:
				mode = PorterDuff.Mode.DARKEN;
				break;
			default:
				mode = PorterDuff.Mode.LIGHTEN;
				break;
		}
		return mode;
	}

	/**
	 * 上位Viewから中身を呼び出されるタイミングで適切な情報を渡します。
	 * 0のセクションタイトルはユーザー情報用とタイトルなし
	 * 1のセクションはメニュー
	 * 2のセクションは音声周り
	 * 3のセクションはデバッグ用
	 */
	
	@Override
	protected int getSectionCount() {
		
		// Sections 0 (user) and 1 (menu) are always counted. For example, with no sound flags in a
		// non-production build the count is 3, and position 2 is the debug section.
		int counter = 2;
		
		if(hasSoundSection()) {
			counter++;
		}
		
		if(!Util.isProduction()) {
			counter++;
		}
		
		return counter;
	}
	
	/** The sound section (2) is there when a switch or the volume bar is on; without it the debug section is the third. */
	private boolean hasSoundSection() {
		return appIsBgmEnable || appIsSeEnable || appIsNotifiSeEnable || appIsVolumeEnable;
	}

	/** The section's kind (its number when every section is there). */
	private int sectionKind(int section) {
		return section >= 2 && !hasSoundSection() ? section + 1 : section;
	}

	@Override
	protected int getCellCount(int section) {
		int itemCount = 0;
		
		switch(sectionKind(section)) {
		case 0:
			itemCount = 1; // ユーザー情報
			break;
		case 1:
			// cellJsonArray stays null when sidebar.json is empty or "data" could not be read,
			// giving 0 menu cells.
			if(cellJsonArray != null && cellJsonArray.length() != -1) {
				itemCount = cellJsonArray.length();
			} 
			break;

		case 2:
			// The switch cell takes index 0 and the seek bar the next index (0 when no switch is
			// on), as mapped in getCellView, so this count is 0 to 2.
			if(appIsBgmEnable || appIsSeEnable || appIsNotifiSeEnable) {				
				itemCount = 1;
			} 
			
			if(appIsVolumeEnable) {
				++itemCount;
			}

			break;
		case 3:
			itemCount = 1; // デバッグ用：URL切り替えスイッチ
			break;
		}
		
		return itemCount;
	}

	@Override
	protected View getSectionView(int section) {
		TextView header = null;
		// Section 0 gets no header (null); the others get a styled TextView.
		switch(sectionKind(section)) {
		case 0:
			break;
		case 1:
			// The second argument only sets the header's tag, so every header built here is tagged
			// 0.
			header = buildSectionCell("アプリメニュー", 0);
			break;
		case 2:
			header = buildSectionCell("サウンド設定", 0);
			break;
		case 3:
			header = buildSectionCell("デバッグ用", 0);
			break;
		}
		return header;
	}

	@Override
	protected View getCellView(int section, int index) {
		View convertView = null;
		switch(sectionKind(section)) {
		case 0: // ユーザー情報
			convertView = buildUserCell();
			break;
		case 1: // メニュー
			convertView = buildMenuCell(section, index);
			break;
		case 2: // サウンド設定
			// Index 0 is the switch cell when any switch flag is on, else the seek bar; index 1 is
			// reached only when both exist. buildSwitchCell builds a new cell and rewrites
			// preferences on each call.
			switch(index) {
			case 0:
				convertView = buildSwitchCell();
				// volume bar only: no switch cell, the bar is the section's one cell
				if(convertView == null) {
					convertView = buildSeekbarCell();
				}
				break;
			case 1:
				convertView = buildSeekbarCell();
				break;
			}

			break;
		case 3: // デバッグ
			convertView = buildDebugCell();
			break;
		}

		return convertView;
	}
	
	private TextView buildSectionCell(String sectionTitle, int section) {
	  TextView header = new TextView(context);
	  header.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.side_section_bg));
	  header.setTextColor(context.getResources().getColor(R.color.sidebar_section_text_color));
	  header.setTextSize(11);
	  header.setTypeface(Typeface.DEFAULT_BOLD);
	  header.setGravity(Gravity.CENTER_VERTICAL);
	  header.setPadding(10, 0, 0, 0);
	  header.setText(sectionTitle);
	  // The tag holds the section number passed in.
	  header.setTag(Integer.valueOf(section));
	  return header;
  }
	
	private SideBarCellView buildUserCell() {
		// The user cell is created once and cached; later calls return the same view until
		// destroy() clears it.
		if(userCell == null) {
			userCell = (SideBarCellView) Util.getViewInXML(R.layout.sidebar_cell, 0, context);
			userCell.setCellType(SideBarCellView.SideBarCellType.CELL_TYPE_USER);
			
			setUserCellInfo();
			userCell.invalidate();
		}
		return userCell;
	}

	protected final void setUserCellInfo() {
		if(userCell == null) {
			LogUtil.d("AHG@ SideBarView setUserCellInfo() user cell is null...");
		} else {
			MelvozaUserData userData = MelvozaUserData.getInstance(getContext());			
			LogUtil.d("AHG@ SideBarView setUserCellInfo() USER NAME: " + userData.getName());
			userCell.setUserName(userData.getName());
			
			// The callback re-reads userCell, so a bitmap delivered after destroy() has cleared it
			// is dropped.
			UserUtil.getUserIcon(userData.getId(), new UserUtil.UserIconCallback() {
				
				@Override
				public void userIcon(final Bitmap bitmap) {
					if(userCell != null) {
						userCell.setUserIcon(bitmap);
					}
				}
			});
		}
		
	}
	
	/**
	 * Does nothing until buildUserCell has run; afterwards it reloads the name and icon from
	 * MelvozaUserData.
	 */
	public final void reloadUserCell() {
		if(userCell != null) {
			setUserCellInfo();			
		}
	}
	
	private SideBarCellView buildMenuCell(final int section, final int index) {
		SideBarCellView menuCell = null;
		try {
			// Each entry needs "icon", "title" and "url" strings; a JSONException is only printed,
			// and if getJSONObject throws, the method returns null.
			final JSONObject json = cellJsonArray.getJSONObject(index);
			menuCell = (SideBarCellView) Util.getViewInXML(R.layout.sidebar_cell, 0, context);
			menuCell.setSoundEffectsEnabled(false);

			String resourceName = json.getString("icon");
			// The icon is a drawable resource looked up by name at run time; getIdentifier returns
			// 0 for an unknown name.
			menuCell.setIcon(context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName()));

			menuCell.setCellType(SideBarCellView.SideBarCellType.CELL_TYPE_MENU);
			
			final String title = json.getString("title");
			menuCell.setTitle(title);
			
			final String url = json.getString("url");
			menuCell.setUrl(url);

			// The tag carries the entry's URL so handlers given the view can tell cells apart.
			menuCell.setTag(url);
			menuCell.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					final SideBarEventCallback cb = getSideBarEventCallback();
					if(cb != null) {
						// The analytics event is sent only when a callback is set, labelled with
						// the path of the URL given to setTriggerWebUrl.
						cb.clickEvent(section, index, v);
						
						// Googleアナリティクス送信
						GoogleAnalyticsManager.gaTracking(GA_CATEGORY_SIDEBAR, title + GA_ACTION_POSTFIX, Util.getPath(triggerWebUrl));
					}
				}
			});
			// Tints the background while pressed and clears the tint on up, cancel or outside.
			menuCell.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					switch(event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							Drawable background = view.getBackground();
							if(background != null) {
								view.getBackground().setColorFilter(getMenuCellHighlightColor(), getMenuCellHighlightPorterDuffMode());
							}
							view.invalidate();
							break;
					
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
						case MotionEvent.ACTION_OUTSIDE:
							Drawable backgroundUpper = view.getBackground();
							if(backgroundUpper != null) {
								view.getBackground().clearColorFilter();
							}
							view.invalidate();
							break;
					}
					// Returning false leaves the event unconsumed, so the view's normal handling
					// still delivers the click to the listener above.
					return false;
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The URL is matched only when a cell was created; repeated builds overwrite incentiveCell
		// with the newest matching cell.
		if(menuCell != null) {
			// インセンティブウォールのセルを保持
			if(menuCell.getUrl().contains(INCENTIVE_WALL_URL)) {
				incentiveCell = menuCell;
			}
		}
		
		return menuCell;
	}
	
	protected SideBarCellView buildSwitchCell() {
		SideBarCellView cell = null;
		// Returns null when none of BGM, SE or notification sound is enabled for the app. Each
		// disabled kind is written as false in preferences every time this runs, whatever the user
		// chose before.
		if(appIsBgmEnable || appIsSeEnable || appIsNotifiSeEnable){		
			// appについての設定がOFFの場合は、分岐条件内で設定用ユーザーデフォルト値をFalseで記録
			// ユーザーの設定状況に関わらずOFFにする
			if(!appIsBgmEnable) {
				SoundEnableUtil.setSoundEnable(context, false, SoundEnableUtil.KEY_BGM);
			}
			if(!appIsSeEnable) {
				SoundEnableUtil.setSoundEnable(context, false, SoundEnableUtil.KEY_SE);
			}
			if(!appIsNotifiSeEnable) {
				SoundEnableUtil.setSoundEnable(context, false, SoundEnableUtil.KEY_NOTI_SE);	
			}
			
			// All three switches go on one cell; disabled ones are set to GONE, and each switch
			// starts from its stored preference.
			cell = (SideBarCellView) Util.getViewInXML(R.layout.sidebar_cell, 0, context);
			cell.setCellType(SideBarCellView.SideBarCellType.CELL_TYPE_SOUND);

			cell.setSwitchAndListener(SideBarCellView.SwitchType.BGM, new View.OnClickListener() {
				public void onClick(View v) {
					// Selection is toggled first, so isSelected() below is the new state that gets
					// stored and reported.
					v.setSelected(!v.isSelected());
					SoundEnableUtil.setSoundEnable(context, v.isSelected(), SoundEnableUtil.KEY_BGM);
					// Only the BGM switch acts on playback immediately, through MainActivity; SE
					// and notification switches just store the preference and report.
					if(v.isSelected()){
						((MainActivity) context).enableBGM();
						
						// Googleアナリティクス送信
						GoogleAnalyticsManager.gaTracking(GA_CATEGORY_SIDEBAR, GA_ACTION_BGM_ON, Util.getPath(triggerWebUrl));
					} else {
						((MainActivity)context).disableBGM();

						// Googleアナリティクス送信
						GoogleAnalyticsManager.gaTracking(GA_CATEGORY_SIDEBAR, GA_ACTION_BGM_OFF, Util.getPath(triggerWebUrl));
					}
				}
			}, 
			SoundEnableUtil.getSoundEnable(context, SoundEnableUtil.KEY_BGM),
			appIsBgmEnable?View.VISIBLE:View.GONE);
			
			cell.setSwitchAndListener(SideBarCellView.SwitchType.SE, new View.OnClickListener() {
				public void onClick(View v) {
					v.setSelected(!v.isSelected());
					SoundEnableUtil.setSoundEnable(context, v.isSelected(), SoundEnableUtil.KEY_SE);

					if(v.isSelected()) {
						// Googleアナリティクス送信
						GoogleAnalyticsManager.gaTracking(GA_CATEGORY_SIDEBAR, GA_ACTION_SE_ON, Util.getPath(triggerWebUrl));						
					} else {
						// Googleアナリティクス送信
						GoogleAnalyticsManager.gaTracking(GA_CATEGORY_SIDEBAR, GA_ACTION_SE_OFF, Util.getPath(triggerWebUrl));
					}
				}
			}, 
			SoundEnableUtil.getSoundEnable(context, SoundEnableUtil.KEY_SE),
			appIsSeEnable?View.VISIBLE:View.GONE);
			
			cell.setSwitchAndListener(SideBarCellView.SwitchType.NOTI_SE, new View.OnClickListener() {
				public void onClick(View v) {
					v.setSelected(!v.isSelected());
					SoundEnableUtil.setSoundEnable(context, v.isSelected(), SoundEnableUtil.KEY_NOTI_SE);

					if(v.isSelected()) {
						// Googleアナリティクス送信
						GoogleAnalyticsManager.gaTracking(GA_CATEGORY_SIDEBAR, GA_ACTION_NOTICE_ON, Util.getPath(triggerWebUrl));												
					} else {
						// Googleアナリティクス送信
						GoogleAnalyticsManager.gaTracking(GA_CATEGORY_SIDEBAR, GA_ACTION_NOTICE_OFF, Util.getPath(triggerWebUrl));												
					}
				}
			}, 
			SoundEnableUtil.getSoundEnable(context, SoundEnableUtil.KEY_NOTI_SE),
			appIsNotifiSeEnable?View.VISIBLE:View.GONE);
			
			// Replaced on every build, so getSwitchCell() returns the latest one.
			this.switchCell = cell;
		} // end of enableBGM || enableSE
		
		return cell;
	}

	private SideBarCellView buildSeekbarCell() {
		LogUtil.d("AHG@ debug SideBarView setSeekbarCell() START. appIsVolumeEnable=" + appIsVolumeEnable);
				 
		SideBarCellView seekbarCell = null;		
		
		// Returns null when "volume" is false or absent, which getCellView treats as no cell.
		if(appIsVolumeEnable) {
			seekbarCell = (SideBarCellView) Util.getViewInXML(R.layout.sidebar_cell, 0, context);
			seekbarCell.setCellType(SideBarCellView.SideBarCellType.CELL_TYPE_SEEK);
			
			// The visibility argument is always VISIBLE here because this runs only when
			// appIsVolumeEnable is true.
			seekbarCell.setSeekbarAndListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onProgressChanged(final SeekBar seekBar, int progress, boolean fromUser) {
					LogUtil.d("AHG@ debug SideBarCellView setSeekbarAndListener() SeekBar.OnSeekBarChangeListener()"
							+ " onProgressChanged() progress = " + progress + ", fromUser = " + fromUser);
					
					// destroy() clears context, as in onStopTrackingTouch.
					if(context != null) {
						// Applied on every progress change, whether from the user or from code,
						// since fromUser is not checked.
						final float volume = getSeekbarVolume(seekBar);

						((MainActivity)context).setBgmVolume(volume);
					}
				}
				
				@Override				
				public void onStartTrackingTouch(SeekBar seekBar) {
					LogUtil.d("AHG@ debug SideBarCellView setSeekbarAndListener() SeekBar.OnSeekBarChangeListener()"
							+ " onStartTrackingTouch()");		  
				}
				
				@Override
				public void onStopTrackingTouch(final SeekBar seekBar) {
					LogUtil.d("AHG@ debug SideBarCellView setSeekbarAndListener() SeekBar.OnSeekBarChangeListener()"
							+ " onStopTrackingTouch()");
					
					if(context != null) {
					  // The volume is applied again on release and only then reported, with the
					  // label being the float as text, e.g. "0.5".
					  final float volume = getSeekbarVolume(seekBar);
					  
					  ((MainActivity)context).setBgmVolume(volume);
			      
					  // Googleアナリティクス送信
					  GoogleAnalyticsManager.gaTracking(GA_CATEGORY_SIDEBAR, GA_ACTION_VOLUME, String.valueOf(getSeekbarVolume(seekBar)));					  				  
					}
				}
				
			}, appIsVolumeEnable?View.VISIBLE:View.GONE);
		}
		
		return seekbarCell;
	}
	
	/**
	 * Maps progress 0 to 100 onto 0.0 to 1.0; for example, progress 50 gives 50 × 0.01 = 0.5.
	 */
	private float getSeekbarVolume(final SeekBar seekBar) {	  
	  float volume;
	  
	  if(seekBar == null) {
	    LogUtil.e("AHG@ debug SideBarCellView" +
	        " getSeekbarVolume()" +
	        " seekBar is null."
	        );
	    // With no seek bar, or with progress outside 0 to 100, the current BgmVolumeManager volume
	    // is returned, so setting it leaves playback unchanged.
	    volume = BgmVolumeManager.getInstance().getVolume();
	  }
    else {
      int seekbarValue = seekBar.getProgress();
      
      // 不正な値を防ぐ
      if(seekbarValue >= 0 && seekbarValue <= 100) {
        volume = seekbarValue * 0.01f;
      }
      else {
        LogUtil.e("AHG@ debug SideBarCellView" +
            " getSeekbarVolume()" +
            " seekbarValue is not between 0 and 100." +
            " value = " + seekbarValue
            );		              
        volume = BgmVolumeManager.getInstance().getVolume();
      }
    }
	  
	  return volume;
	}
	
	private SideBarCellView buildDebugCell() {
		// デバッグ用切り替えボタン
		SideBarCellView cell = null;
		
		// Outside production this returns a new cell with a debug URL checkbox and a logout
		// button; in production it returns null.
		if(!Util.isProduction()){
			cell = (SideBarCellView) Util.getViewInXML(R.layout.sidebar_cell, 0, context);
			cell.setCellType(SideBarCellView.SideBarCellType.CELL_TYPE_DEBUG);

			// The initial check state comes from the stored debug URL flag, and the visibility
			// argument is always VISIBLE inside this branch.
			cell.setCheckboxAndListener(SideBarCellView.CheckType.DEBUG_URL, new CompoundButton.OnCheckedChangeListener() {					
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					final SideBarEventCallback cb = getSideBarEventCallback();
					if(cb != null) {
						cb.switchDebugUrl(isChecked);
					}
				}
			}, 
			DebugEnableUtil.getEnable(context, DebugEnableUtil.KEY_DEBUG_URL),
			Util.isProduction()?View.GONE:View.VISIBLE);
			
			// The logout button runs the subclass's logout().
			cell.setLogoutCallback(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {				
					logout();
				}
			});
			
			cell.invalidate();
			
			debugCell = cell;
		}
		// end of !Util.isProduction()
		return cell;
	}

	/**
	 * MEMO: client独自のプロパティの処理
	 * cellJsonArray -> client側用のJSONArray
	 */
	
	private void prepareJson() {
		// An empty string hides the sidebar and leaves every flag false with no menu array.
		String jsonString = Util.getJsonString(context, "sidebar.json");
	  if(jsonString.equals("")){
		  enabledJson = false;
		  setVisibility(View.GONE);
	  } else {
	    try {
	      JSONObject jsonData = new JSONObject(jsonString);
	      // "data" is required. A failure here or in a later key is only printed, leaving any
	      // values already read in place and enabledJson false.
	      cellJsonArray = jsonData.getJSONArray("data");
	      // The four sound keys are optional and default to false when absent.
	      if(jsonData.has("bgm"))appIsBgmEnable = jsonData.getBoolean("bgm");
	      if(jsonData.has("se"))appIsSeEnable = jsonData.getBoolean("se");
	      if(jsonData.has("notiSe"))appIsNotifiSeEnable = jsonData.getBoolean("notiSe");
	      if(jsonData.has("volume"))appIsVolumeEnable = jsonData.getBoolean("volume");
	      enabledJson = true;
	    } catch (JSONException e) {
	      e.printStackTrace();
      }
	  }
	}

	/**
	 * サイドバーの下の残りの高さを埋めるスペースを追加します。
	 */
	public void setSpaceBlankcolor(int sideBarHeight, int backgroundDefaultColor) {
		ImageView space = new ImageView(context);
		space.setBackgroundColor(backgroundDefaultColor);
		space.setPadding(10, 0, 0, 0);
		// Both filler methods use the same fixed id 999.
		space.setId(999);
		
		// Height is the window height minus the sidebar content and status bar, e.g. 1920 − 1200 −
		// 72 = 648 px. A result of -1 or -2 would be read as MATCH_PARENT or WRAP_CONTENT.
		addView(space, new LinearLayout.LayoutParams(cellWidth, windowHeight - sideBarHeight - ((MainActivity)context).getStatusBarHeight()));
	}
	public void setSpaceBlankDrawable(int sideBarHeight, Drawable backgroundDefaultDrawable) {
		ImageView space = new ImageView(context);
		space.setBackgroundDrawable(backgroundDefaultDrawable);
		space.setPadding(10, 0, 0, 0);
		space.setId(999);
		
		addView(space, new LinearLayout.LayoutParams(cellWidth, windowHeight - sideBarHeight - ((MainActivity)context).getStatusBarHeight()));		
	}

	// 保持している参照と設定を初期化する
	protected void destroy() {
		// After this, the seek bar listeners skip their work because they check for a null
		// context, and the cell getters return null.
		context = null;

		enabledJson = false;
		cellJsonArray = null;
		appIsBgmEnable = false;
		appIsSeEnable = false;
		appIsNotifiSeEnable = false;
		appIsVolumeEnable = false;

		// UI variables
		this.cellWidth = 0;
		this.windowHeight = 0;
		this.userCell = null;
		incentiveCell = null;
		this.switchCell = null;
		this.debugCell = null;
	}
	
	
	/**
	 * Googleアナリティクス関数
	 */
	
	public void setTriggerWebUrl(String url) {
		// Stored until replaced; its path is the label for the menu and switch analytics events.
		triggerWebUrl = url;
	}
}
