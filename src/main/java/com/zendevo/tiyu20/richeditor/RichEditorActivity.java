/*
 * A full-screen editor for posting a new talk ("pub_talk") or a reply ("join_talk"). Its text, the
 * picked emoticons and the uploaded pictures all end up in one EditText. Each emoticon or picture
 * is held as raw tag text with an ImageSpan drawn over it, so the visible picture and its markup
 * stay together in the same Editable. Watchers on the fields keep the character counter and the
 * length fields up to date, and isPublishFlag reads those fields before publishing. Publishing
 * turns the text into HTML and POSTs it. The result is reported back to the app's WebView through
 * JavaScript calls, and the activity then finishes.
 */
package com.zendevo.tiyu20.richeditor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.zendevo.tiyu20.App;
import com.zendevo.tiyu20.FileUtils;
import com.zendevo.tiyu20.ImageUtils;
import com.zendevo.tiyu20.R;
import com.zendevo.tiyu20.util.DeviceInfo;
import com.zendevo.tiyu20.util.UriUtils;
import com.zendevo.tiyu20.util.VersionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class RichEditorActivity extends Activity{
	/**
	 * Request code for the image picker. onActivityResult only acts on results that carry this
	 * code.
	 */
	private static final int FLAG_CHOOSE_IMG = 1;
	/**
	 * Character budget for the content. The counter shows this value minus the counted length, and
	 * isPublishFlag blocks publishing above it.
	 */
	private static final int MAX_TEXT_LENGTH = 1000;

	/**
	 * The comment-permission options shown in the settings dialog. The publish handler reads the
	 * tag of whichever entry is marked selected.
	 */
	private final ArrayList<RichDialogBean> list = new ArrayList<RichDialogBean>();
	private CustomDialogAdapter adapter;
	
	private BaseDialog mDialog;
	private GridViewFaceAdapter mGVFaceAdapter;
	private EditText mContent;
	private GridView mGridView;
	private InputMethodManager imm;
	private TextView mNumberwords,mContentTip,mTitleTip,mSensitiveWordsTip;
	private ImageView mFace,mUploadPic,mPublish,mBack,mBold,mSet,mCloseSensitiveWordsTip;
	private EditText mTitle;
	private ListView mListView;
	/**
	 * Comment permission sent as "comment_status". The dialog's item click stores the row position
	 * here, but the publish handler overwrites it with the tag of the selected list entry.
	 */
	private Integer commentStatus;

	private String accessToken="",type="",id="",editType="",uploadPicReqUrl="",publishReqUrl="",controllerSuccesFn="",albumId="";
	private ProgressDialog myDialog;
	/**
	 * Kept current by the title and content TextWatchers and read by isPublishFlag. contentLength
	 * is the value the counter computes, not the raw text length.
	 */
	private int titleLength=0,contentLength=0;
	/**
	 * Created from the JSON "recommend" array each time the user taps the sensitive-words link.
	 * The error path closes it if it is showing.
	 */
	private SensitiveWordsDialog sensitiveWordsDialog=null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The intent extras set up the request targets, the ids sent with them, and the JavaScript
		// callback name used after a successful publish.
		accessToken = getIntent().getStringExtra("accessToken");
		type = getIntent().getStringExtra("type");
		id = getIntent().getStringExtra("id");
		editType = getIntent().getStringExtra("editType");
		uploadPicReqUrl = "https://upload.example/I/?" + getIntent().getStringExtra("uploadPicReqUrl");
		publishReqUrl = getIntent().getStringExtra("publishReqUrl");
		controllerSuccesFn = getIntent().getStringExtra("controllerSuccesFn");
		// editType picks the layout. setContentView has to run before initView and initGridView,
		// because both look up views in it.
		if ("join_talk".equals(editType)) {
			setContentView(R.layout.join_talk);
		} else if ("pub_talk".equals(editType)) {
			setContentView(R.layout.pub_talk);
		}
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		initView();
		initGridView();
		initAdapter();
		getDialogData();
	}

	/**
	 * Rebuilds the four comment-permission options. The tags do not follow list order: the entries
	 * carry 0, 2, 3, 1. Only the first starts selected, so a publish with no change sends tag 0.
	 */
	private void getDialogData() {
		list.clear();
		RichDialogBean richDialogBean1 = new RichDialogBean();
		richDialogBean1.setContent("允许评论");
		richDialogBean1.setSelected(true);
		richDialogBean1.setTag(0);
		RichDialogBean richDialogBean2 = new RichDialogBean();
		richDialogBean2.setContent("相互关注者可评论");
		richDialogBean2.setSelected(false);
		richDialogBean2.setTag(2);
		RichDialogBean richDialogBean3 = new RichDialogBean();
		richDialogBean3.setContent("关注我的可评论");
		richDialogBean3.setSelected(false);
		richDialogBean3.setTag(3);
		RichDialogBean richDialogBean4 = new RichDialogBean();
		richDialogBean4.setContent("关闭评论");
		richDialogBean4.setSelected(false);
		richDialogBean4.setTag(1);
		list.add(richDialogBean1);
		list.add(richDialogBean2);
		list.add(richDialogBean3);
		list.add(richDialogBean4);
	}

	/**
	 * 初始化dialog view.
	 */
	private void initDialogView() {
		// The dialog is built once and then shown again on later taps, so the adapter and
		// listeners are set up only on the first call.
		if(mDialog != null) {
			mDialog.show();
			return;
		}
		mDialog = new BaseDialog.Builder(this)
				.setViewId(R.layout.rich_edit_dialog_content)
				.setGravity(Gravity.CENTER)
				.setWidthdp((int) (UIUtil.getScreenWidth(this) * 0.7))
				.isOnTouchCanceled(true)
				.builder();
		mDialog.show();
		mListView = (ListView) mDialog.getView(R.id.listView);
		adapter = new CustomDialogAdapter(this,list);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				commentStatus = position;
			}
			});
		// Cancelling the dialog turns the settings icon back to its unchecked state.
		// setButtonClickListener had toggled it just before showing the dialog.
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                setUnChecked();
            }
        });
	}

	private void initView() {
		// Rejects the whole inserted chunk if any of its chars is a UTF-16 surrogate, that is,
		// part of a code point above U+FFFF such as most emoji. Returning "" drops the insertion,
		// and returning null keeps the source unchanged.
		InputFilter inputFilter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
									   Spanned dest, int dstart, int dend) {

				for (int i = start; i < end; i++) {
					int type = Character.getType(source.charAt(i));
					if (type == Character.SURROGATE) {
						Toast.makeText(RichEditorActivity.this, "不支持输入表情符号", Toast.LENGTH_SHORT).show();
						return "";
					}
				}
				return null;
			}
		};
		// The title field and the bold button exist only in the pub_talk layout, and the settings
		// button only in the join_talk layout. Each group is looked up only for its own type.
		if("pub_talk".equals(editType)){
			mTitle = (EditText) findViewById(R.id.title);
			mTitleTip = (TextView) findViewById(R.id.title_tip);
			mBold = (ImageView) findViewById(R.id.bold);
			mBold.setOnClickListener(boldClickListener);
			mTitle.addTextChangedListener(new TextWatcher() {
				@Override
	            public void onTextChanged(CharSequence s, int start, int before, int count) {
					titleLength = s.length();
	            }
				@Override
	            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	            }
				@Override
	            public void afterTextChanged(Editable s) {
	            }
			});
			mTitle.setFilters(new InputFilter[]{inputFilter});
		}
		if("join_talk".equals(editType)){
			mSet = (ImageView) findViewById(R.id.set);
			mSet.setOnClickListener(setButtonClickListener);
		}
		mContent = (EditText) findViewById(R.id.content);
		mFace = (ImageView) findViewById(R.id.emoticons);
		mNumberwords = (TextView) findViewById(R.id.count);
		mUploadPic = (ImageView) findViewById(R.id.picture);
		mPublish = (ImageView) findViewById(R.id.pub_button);
		mBack = (ImageView) findViewById(R.id.back_button);
		mContentTip = (TextView) findViewById(R.id.content_tip);
		mSensitiveWordsTip = (TextView) findViewById(R.id.sensitive_words_tip);
		mCloseSensitiveWordsTip = (ImageView) findViewById(R.id.close_sensitive_words_tip);

		mFace.setOnClickListener(faceClickListener);
		mUploadPic.setOnClickListener(uploadPicClickListener);
		mPublish.setOnClickListener(publishClickListener);
		mBack.setOnClickListener(backClickListener);
		mCloseSensitiveWordsTip.setOnClickListener(closeContentTipClickListener);

		mContent.addTextChangedListener(new TextWatcher() {
			int mPreviousLength =0;Boolean flag = true;
			@Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Counts characters without picture markup. The three patterns remove paired,
				// self-closing and bare img tags in that order. Then 4 is added for each face
				// marker found by getFaceNum. For example, 10 plain chars plus one face tag gives
				// 10 + 4 = 14, and the counter shows 986.
				String htmlResult = s.toString().replaceAll("<img.*?>.*?</img>", "");
				htmlResult = htmlResult.replaceAll("<img.*?/>", "");
				htmlResult = htmlResult.replaceAll("<img.*?>", "");
				int num = htmlResult.length()+getFaceNum()*4;
				mNumberwords.setText((MAX_TEXT_LENGTH-num)+"字");
				// Any text enables the publish button. It is disabled again only when the content
				// is fully empty.
				if (s.length() > 0) {
					publishChecked();
				}
				if (num==0 && s.length()==0) {
					publishUnChecked();
				}
				contentLength = num;
            }
			@Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// The length before the edit lets afterTextChanged detect a deletion.
				mPreviousLength = s.length();
            }
			@Override
            public void afterTextChanged(Editable s) {
				// deleteContent edits the same Editable, which fires this watcher again. The flag
				// stops that nested call from running deleteContent a second time.
				if(mPreviousLength>s.length() && flag){
					flag = false;
					deleteContent();
					flag = true;
				}

            }
		});
		mContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showIMM();
			}
		});
		mContent.setFilters(new InputFilter[]{inputFilter});
	}

	private void initGridView() {
		mGVFaceAdapter = new GridViewFaceAdapter(this);
		mGridView = (GridView) findViewById(R.id.pub_emoticons);
		mGridView.setAdapter(mGVFaceAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) { 
				// The inserted text is the tag string of the clicked grid cell. It is covered by
				// an ImageSpan of the drawable whose resource id is the adapter's item id, scaled
				// to 50x50 pixels and placed at the cursor.
				SpannableString spannableString = new SpannableString(view.getTag().toString());
				Drawable d = getResources().getDrawable((int)mGVFaceAdapter.getItemId(position));
				d.setBounds(0, 0, 50, 50);
				ImageSpan span = new ImageSpan(d,android.text.style.ImageSpan.ALIGN_BOTTOM);      
   		        spannableString.setSpan(span,0, view.getTag().toString().length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);      
				Editable editor = mContent.getText();
				int i = mContent.getSelectionStart();
				editor.insert(i, spannableString);
			}
		});
	}
	
	/**
	 * Toggles between the emoticon grid and the soft keyboard. The state lives in mFace's tag.
	 */
	private final View.OnClickListener faceClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			showOrHideIMM();
		}
	};

	private final View.OnClickListener backClickListener = new View.OnClickListener() {
		public void onClick(View v) {
            // Tells the hosting WebView that the editor was left, passing editType escaped for a
            // JavaScript string literal, then closes the activity.
            App.instance.getWebView().loadUrl("javascript:handleEditorBack('"+StringEscapeUtils.escapeEcmaScript(editType)+"')");
			RichEditorActivity.this.finish();
		}
	};
	
	private final View.OnClickListener uploadPicClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// getPicNum counts the picture markers already in the text. At 9 or more, a tip shows
			// for 3 seconds and the picker is not opened.
			if(getPicNum()>=9){
				mContentTip.setText("最多插入9张图片");
				mContentTip.setVisibility(View.VISIBLE);
				new Handler().postDelayed(new Runnable(){
				    public void run() {
				        mContentTip.setVisibility(View.GONE);
				    }
				}, 3000);
				return;
			}

			// Opens the system picker for any openable image. The result arrives in
			// onActivityResult under FLAG_CHOOSE_IMG.
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/*");
			startActivityForResult(intent, FLAG_CHOOSE_IMG);
		}
	};

	private final View.OnClickListener closeContentTipClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			mSensitiveWordsTip.setVisibility(View.GONE);
			mCloseSensitiveWordsTip.setVisibility(View.GONE);
		}
	};
	
	private final View.OnClickListener publishClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// isPublishFlag shows its own tips, so the handler only has to return here.
			if(isPublishFlag()) return;
			String title = "";
			// No break, so if several entries were selected the last one in list order would win.
			for(int i=0;i<list.size();i++){
				if(list.get(i).isSelected()) {commentStatus = list.get(i).getTag();}
			}
			if("pub_talk".equals(editType)){
				// The title is wrapped in a span-free SpannableString, so Html.toHtml only adds
				// paragraph markup and escapes text. Numeric references it writes are turned back
				// into characters, and then unescapeHtml4 decodes the named entities.
				String sourceTitle = Html.toHtml(new SpannableString(mTitle.getText().toString()))
						.replace(" dir=\"ltr\"", "")
						.replace("\n", "<br>")
					;
				title = StringEscapeUtils.unescapeHtml4(parseUnicodeToStr(sourceTitle));
			}
			SpannableString contentSpannableString = new SpannableString(mContent.getText());
			// Removing the ImageSpans makes Html.toHtml write the tag text underneath (escaped as
			// &lt;img ...&gt;) and not its own <img> for the span. unescapeHtml4 below turns that
			// back into real markup, so the server gets the tags exactly as they were inserted.
			ImageSpan[] imageSpans = contentSpannableString.getSpans(0, mContent.getText().length(), ImageSpan.class);
			for(ImageSpan span : imageSpans){
				contentSpannableString.removeSpan(span);
			}
			// Newlines are turned into <br> after the dir attribute is removed, so both the title
			// and the content reach the server in the same HTML form.
			String sourceContent =  Html.toHtml(contentSpannableString)
					.replace(" dir=\"ltr\"", "")
					.replace("\n", "<br>")
				;
			sourceContent = StringEscapeUtils.unescapeHtml4(parseUnicodeToStr(sourceContent));
			RequestParams params = new RequestParams();
			params.addBodyParameter("access_token",accessToken);
			params.addBodyParameter("comment_status",String.valueOf(commentStatus));
			params.addBodyParameter("type",type);
			params.addBodyParameter("id",id);
			params.addBodyParameter("content",sourceContent);
			params.addBodyParameter("title",title);
			params.addBodyParameter("album_id",albumId);
			params.addBodyParameter("VersionNum",DeviceInfo.getPageValue(App.instance, "VersionNum"));
			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.POST,
					publishReqUrl, params, new RequestCallBack<String>() {
						public void onStart() {
							// The progress dialog is non-cancelable. Every result path below
							// dismisses it.
							myDialog = ProgressDialog.show(RichEditorActivity.this, "正在发布","请稍等...", true,false);
						}
						public void onSuccess(final ResponseInfo<String> res) {
							try {
								final JSONObject json = new JSONObject(res.result);
								final int code = json.getInt("code");
								final String code_str = json.getString("code_str");
								// Code 0 means success. The dismiss, toast, WebView callback and
								// finish are delayed by 1 second. The callback gets the success
								// function name and the whole raw response, both escaped for
								// JavaScript.
								if(code==0){// 发布成功
									new Handler().postDelayed(new Runnable(){
									    public void run() {
											if(myDialog!=null && myDialog.isShowing()) {
												myDialog.dismiss();
											}
									    	Toast.makeText(RichEditorActivity.this, "发布成功！", Toast.LENGTH_SHORT).show();
									        App.instance.getWebView().loadUrl("javascript:handleTalkPublishSuccess('"+StringEscapeUtils.escapeEcmaScript(controllerSuccesFn)+"','" + StringEscapeUtils.escapeEcmaScript(res.result) + "')");
											RichEditorActivity.this.finish();
									    }
									}, 1000);
								} else{// 发布失败
									if(myDialog!=null && myDialog.isShowing()) {
										myDialog.dismiss();
									}
									// Code -6022 means sensitive words were found. info.recommend
									// is kept for the dialog that opens from the tip's link.
									if(code==-6022){
										final JSONArray jsonArray = json.getJSONObject("info").getJSONArray("recommend");
										SpannableStringBuilder builder = new SpannableStringBuilder();
										builder.append("您输入的内容包含敏感词，点击查看");
										// Offsets 12 to 16 cover the last four characters of the
										// 16-character message. Only that part is clickable and
										// recolored, and updateDrawState removes the usual link
										// underline.
										builder.setSpan(new ClickableSpan() {
											@Override
											public void onClick(View widget) {
												sensitiveWordsDialog = new SensitiveWordsDialog(RichEditorActivity.this,jsonArray);
												sensitiveWordsDialog.show();
											}

											@Override
											public void updateDrawState(TextPaint ds) {
												super.updateDrawState(ds);
												ds.setUnderlineText(false);
											}
										}, 12, 16, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
										mSensitiveWordsTip.setText(builder);
										builder.setSpan(new ForegroundColorSpan(Color.parseColor("#2f7edc")), 12, 16, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
										// LinkMovementMethod is needed for taps on the
										// ClickableSpan to reach onClick.
										mSensitiveWordsTip.setMovementMethod(LinkMovementMethod.getInstance());
										mSensitiveWordsTip.setText(builder);
										mSensitiveWordsTip.setVisibility(View.VISIBLE);
										mCloseSensitiveWordsTip.setVisibility(View.VISIBLE);
									}else{
										mContentTip.setText("发布失败："+code_str);
										mContentTip.setVisibility(View.VISIBLE);
										new Handler().postDelayed(new Runnable(){
										    public void run() {
										        mContentTip.setVisibility(View.GONE);
										    }
										}, 3000);
									}
								}
							} catch (Exception e) {
								// A malformed body or missing JSON keys lands here. Both dialogs
								// are closed and a generic failure toast is shown.
								if(myDialog!=null && myDialog.isShowing()) {myDialog.dismiss();}
								if(sensitiveWordsDialog!=null && sensitiveWordsDialog.isShowing()) {
									sensitiveWordsDialog.close();
								}
								Toast.makeText(RichEditorActivity.this, "发布失败！", Toast.LENGTH_SHORT).show();
								e.printStackTrace();
							}
						}
						public void onFailure(HttpException error, String msg) {
							try {
								if(myDialog!=null && myDialog.isShowing()) {myDialog.dismiss();}
							} catch (Exception e) {}
							// Network or HTTP failures show the library's exception code and
							// message in the tip for 3 seconds.
							mContentTip.setText("发布失败,ExceptionCode:"+error.getExceptionCode()+",Message:"+error.getMessage());
							mContentTip.setVisibility(View.VISIBLE);
							new Handler().postDelayed(new Runnable(){
								public void run() {
									mContentTip.setVisibility(View.GONE);
								}
							}, 3000);
						}
						@Override
						public void onLoading(long total, long current,
								boolean isUploading) {
						}
					});
			
		}
	};

	private final View.OnClickListener boldClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Editable  s = mContent.getText(); // 获取内容
			int start = mContent.getSelectionStart(); // 获取选中的头地址
			int end = mContent.getSelectionEnd(); // 获取选中的尾地址
			// Bolds the current content selection. On publish, Html.toHtml writes the StyleSpan as
			// <b>. With an empty selection the span has zero length.
			s.setSpan(new StyleSpan(Typeface.BOLD), start, end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置指定位置为粗体  
		}
	};
    
	private final View.OnClickListener setButtonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Toggles the settings icon first, then shows the comment-permission dialog.
			setDisplay();
			initDialogView();
		}
	};
	
	/**
	 * Setting the tag first forces showOrHideIMM into its keyboard branch, so tapping the content
	 * always brings up the keyboard and hides the grid.
	 */
	private void showIMM() {
		mFace.setTag(Integer.valueOf(1));
		showOrHideIMM();
	}
	
    /**
     * A non-null tag on mFace records that the emoticon grid is showing.
     */
    private void showFace() {
    	mFace.setImageResource(R.drawable.richedit_emoticons_icon_sed);
    	mFace.setTag(Integer.valueOf(1));
		mGridView.setVisibility(View.VISIBLE);
    }
    
	private void hideFace() {
		mFace.setImageResource(R.drawable.richedit_emoticons_icon);
		mFace.setTag(null);
		mGridView.setVisibility(View.GONE);
	}
	
	/**
	 * A null tag means the keyboard mode is active: hide the keyboard and show the grid. Otherwise
	 * show the keyboard and hide the grid.
	 */
	private void showOrHideIMM() {
		if (mFace.getTag() == null) {
			imm.hideSoftInputFromWindow(mFace.getWindowToken(), 0);
			showFace();
		} else {
			imm.showSoftInput(mContent, 0);
			hideFace();
		}
	}

	//unicode 转 String
	public String parseUnicodeToStr(String unicode) {
		// Replaces decimal character references with the character, e.g. "&#65;" becomes "A". The
		// value is cast to char, so only the low 16 bits are kept. "&#;" also matches, and then
		// parseInt("") throws NumberFormatException.
		String regex = "&#\\d*;";
		Pattern pat = Pattern.compile(regex);
		Matcher mat = pat.matcher(unicode);
		StringBuffer sb = new StringBuffer();
		while (mat.find()) {
			String tem = mat.group(0).replaceAll("(&#)|;", "");
			char ch = (char) Integer.parseInt(tem);// 十进制的Unicode转换成字符（char）
			String n = Character.toString(ch);
			mat.appendReplacement(sb, n);
		}
		mat.appendTail(sb);
		return sb.toString();
	}

	/**
	 * The tag on mPublish mirrors the enabled look, with 1 for enabled and null for disabled.
	 */
	private void publishChecked() {
		mPublish.setImageResource(R.drawable.richedit_release_button);
		mPublish.setTag(Integer.valueOf(1));
	}

	private void publishUnChecked() {
		mPublish.setImageResource(R.drawable.richedit_unpublished_button);
		mPublish.setTag(null);
	}

	private void setChecked() {
		mSet.setImageResource(R.drawable.richedit_set_icon_sed);
		mSet.setTag(Integer.valueOf(1));
	}

	private void setUnChecked() {
		mSet.setImageResource(R.drawable.richedit_set_icon);
		mSet.setTag(null);
	}

	/**
	 * Flips the settings icon between its checked and unchecked states, using mSet's tag as the
	 * state.
	 */
	private void setDisplay() {
		if (mSet.getTag() == null) {
			setChecked();
		} else {
			setUnChecked();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick or another request code is ignored.
		if (requestCode == FLAG_CHOOSE_IMG && resultCode == RESULT_OK) {
			String path = UriUtils.getPath(this, data.getData());
			// A picture with no file path behind it cannot be sent.
			if (path == null) {
				Toast.makeText(this, "上传失败！", Toast.LENGTH_SHORT).show();
				return;
			}
			// The upload is started from a new thread, so the file lookup and the request setup
			// run off the UI thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					uploadFile(path);
				}
			}).start();
		}
	}

	/**
	 * Uploads the picked file as "upfile" and inserts the returned picture into the content.
	 * album_id goes out empty at first, and each successful upload stores the album id the server
	 * returns. Later uploads and the publish request send that stored id.
	 */
	private void uploadFile(final String path) {
		RequestParams params = new RequestParams();
		params.addBodyParameter("access_token", accessToken);
		params.addBodyParameter("album_id", albumId);
		params.addBodyParameter("VersionNum", DeviceInfo.getAppVersion(this));
		params.addBodyParameter("CodeVer", VersionUtils.getCurrentCodeVersion(this));

		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		// The type is decided by the path's suffix. Paths ending in "gif" are sent as image/gif,
		// and all others as image/jpeg.
		String contentType = "image/jpeg";
		String suffix = ".jpg";
		if(path!=null && path.endsWith("gif")){
			contentType = "image/gif";
			suffix = ".gif";
		}
		// imgPath is a timestamped name in the picked file's directory. The callbacks below only
		// delete it.
		final String imgPath = path.substring(0, path.lastIndexOf("/")) + "/ "+System.currentTimeMillis() +suffix;
		params.addBodyParameter("upfile", new File(path),contentType);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST,
				uploadPicReqUrl, params, new RequestCallBack<String>() {
					public void onStart() {
						myDialog = ProgressDialog.show(RichEditorActivity.this, "正在上传","请稍等...", true,false);
					}
					
					public void onSuccess(final ResponseInfo<String> res) {
						try {
                            FileUtils.deleteFile(imgPath);
                            JSONObject json = new JSONObject(res.result);
							int code = json.getInt("code");
							// 1000 is this endpoint's success code, unlike the 0 used by the
							// publish endpoint.
							if(code==1000){// 上传成功
                                Bitmap bitMap = ImageUtils.createBitmap(RichEditorActivity.this, path);
                                ImageSpan imgSpan = new ImageSpan(RichEditorActivity.this, bitMap);

                                JSONObject dataTemp = json.getJSONObject("data");
								albumId = dataTemp.getString("album_id");
                                // The stored text is the img tag built from the returned domain
                                // and path with title="picture". That marker is what getPicNum and
                                // deleteContent search for. The ImageSpan shows the local bitmap
                                // over the tag.
                                String source = "<img src=\""+dataTemp.getString("domain")+dataTemp.getString("path")+"\" title=\"picture\"/>";
                                SpannableString ss = new SpannableString(source);
                                ss.setSpan(imgSpan, 0, source.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

								// 获得光标所在位置
								int index = mContent.getSelectionStart();
								Editable eableEdit = mContent.getEditableText();
								// When the cursor is past the start, a newline goes in first and
								// the cursor moves after it, so the picture starts on its own
								// line.
								if (index>0){
									eableEdit.insert(index, "\n"); 
									mContent.setText(eableEdit);
									mContent.setText(eableEdit);  
									mContent.requestFocus();
									mContent.setSelection(index+1);
								}

								// Trace with the cursor at the end of a 5-char text: the newline
								// makes the length 6 and the cursor 6. Since 6 >= 6, the tag is
								// appended. The second newline goes at ss.length()+6, and the
								// cursor ends just after it.
								index = mContent.getSelectionStart();
								if (index < 0 || index >= eableEdit.length()) {  
									eableEdit.append(ss);  
								}else  {  
									eableEdit.insert(index, ss);
								}
								eableEdit.insert(ss.length()+index, "\n"); 
								mContent.setText(eableEdit);  
								mContent.requestFocus();
								mContent.setSelection(index + ss.length() + "\n".length());
								showIMM();

                            } else{// 上传失败
								mContentTip.setText("上传失败:"+json.getString("msg"));
								mContentTip.setVisibility(View.VISIBLE);
								new Handler().postDelayed(new Runnable(){
								    public void run() {
								        mContentTip.setVisibility(View.GONE);
								    }
								}, 3000);
							}
						} catch (Exception e) {
                            Toast.makeText(RichEditorActivity.this, "上传失败！", Toast.LENGTH_SHORT).show();
                        } finally {
                            try {
                                if(myDialog!=null && myDialog.isShowing()) {myDialog.dismiss();}
                            } catch (Exception e) {}
                            try {
                                FileUtils.deleteFile(imgPath);
                            } catch (Exception e) {}


						}
					}
					public void onFailure(HttpException error, String msg) {
                        try {
                            if(myDialog!=null && myDialog.isShowing()) {myDialog.dismiss();}
                        } catch (Exception e) {}
                        //上传失败时删除文件
                        try {
                            FileUtils.deleteFile(imgPath);
                        } catch (Exception e) {}
						Toast.makeText(RichEditorActivity.this, "上传失败！", Toast.LENGTH_SHORT).show();
					}
					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
					}
				});
	}

	/**
	 * Deletes a whole tag when a backspace has broken it. It only acts with the cursor past
	 * position 20. It then checks whether the 15 chars ending one before the cursor are
	 * title="picture". When the user removes the final ">" of a picture tag, the remaining "/"
	 * sits at index-1, and everything from the last "<" before the cursor is removed.
	 */
	private void deleteContent() {
		if (!TextUtils.isEmpty(mContent.getText())) {
			int index = mContent.getSelectionStart();
			if(index>0){
				if(index <= 20){
					return;
				}
				String contentHtml = mContent.getText().toString();
				if(contentHtml.substring(index-16, index-1).equals("title=\"picture\"")){
					String subStr;
					if(index<contentHtml.length()){
						subStr = contentHtml.substring(0,index);
					}else{
						subStr = contentHtml;
					}
					int start = subStr.lastIndexOf("<");
					if(start != -1){
						mContent.getEditableText().delete(start, index);
					}
				}else if(index > 40){
					if(contentHtml.substring(index-39, index-22).equals("data-emoji=\"true\"")){
						String subStr;
						if(index<contentHtml.length()){
							subStr = contentHtml.substring(0,index);
						}else{
							subStr = contentHtml;
						}
						int start = subStr.lastIndexOf("<");
						if(start != -1){
							mContent.getEditableText().delete(start, index);
						}
					}
				}
			}
		}
	}

    /**
     * Counts pictures by how many chars disappear when every title="picture" marker is removed.
     * Each marker is 15 chars, so 30 removed chars means 2 pictures.
     */
    private int getPicNum() {
        String html = mContent.getText().toString();
        int originalLength = html.length();
        String picHTML = html.replace("title=\"picture\"","");
        return (originalLength-picHTML.length())/15;
    }

	/**
	 * Same approach for faces: each removed marker is 14 chars, so 42 removed chars means 3 faces.
	 */
	private int getFaceNum() {
		String html = mContent.getText().toString();
		int originalLength = html.length();
		String faceHTML = html.replace("alt=\"face_iocn","");
		return (originalLength-faceHTML.length())/14;
	}

    /**
     * Returns true to block publishing. The title is checked only when it is not empty, and it
     * must be 6 to 50 characters long. The content must not be empty once tags, paragraph marks,
     * &nbsp; and spaces are removed. contentLength must be at most 1000.
     */
    private Boolean isPublishFlag(){
		Boolean flag = false;
		if("pub_talk".equals(editType) && titleLength>0){
			if(titleLength>50 || titleLength<6){
				mTitleTip.setText("标题字数应在6-50字之间");
				mTitleTip.setVisibility(View.VISIBLE);
				flag = true;
			}
		}
		// Html.toHtml is used so that markup which only wraps empty text, such as paragraph tags
		// or &nbsp;, counts as empty. The spans' own img tags are not removed, so text that holds
		// only a picture still passes this check.
		String contentHtml =  Html.toHtml( mContent.getText())
				.replace(" dir=\"ltr\"", "")
				.replace("\n", "")
				.replaceAll("</?p>", "")
				.replace("&nbsp;", "")
				.replace(" ", "") ;
		if(contentHtml.length()==0){
			mContentTip.setText("内容不能为空");
			mContentTip.setVisibility(View.VISIBLE);
			flag = true;
		}
		if(contentLength>MAX_TEXT_LENGTH){
			mContentTip.setText("内容字数最多可输入1000字");
			mContentTip.setVisibility(View.VISIBLE);
			flag = true;
		}
	    // The tips are hidden after 3 seconds even when no check failed.
	    new Handler().postDelayed(new Runnable(){
		    public void run() {
				if("pub_talk".equals(editType)){
					mTitleTip.setVisibility(View.GONE);
				}
		        mContentTip.setVisibility(View.GONE);
		    }
		}, 3000);
	    return flag;
	}

	private void initAdapter(){
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and Home both notify the WebView and finish, like the back button. The event is
		// still passed to super.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			App.instance.getWebView().loadUrl("javascript:handleEditorBack('" + StringEscapeUtils.escapeEcmaScript(editType) + "')");
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
