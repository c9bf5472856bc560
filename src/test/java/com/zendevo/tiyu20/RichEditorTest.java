package com.zendevo.tiyu20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zendevo.stubserver.StubServer;
import com.zendevo.tiyu20.richeditor.RichEditorActivity;
import com.zendevo.tiyu20.richeditor.SensitiveWordsDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RichEditorTest {
    private static final String PUBLISH = "https://api.example/I/?method=mc.talk.publish";
    private App app;

    @Before
    public void start() throws Exception {
        StubServer.start();
        StubServer.received().clear();
        app = TestSupport.startApp();
    }

    /** The editor as the page opens it through the bridge. */
    private RichEditorActivity open(String id, String editType) {
        TestSupport.bridge(app).RichEditor("tok", "2", id, editType, "method=mc.upload.img", PUBLISH, "okFn");
        return Robolectric.buildActivity(RichEditorActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, the clock moving on, until the condition holds. */
    private static boolean waitClock(BooleanSupplier condition) {
        return TestSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return condition.getAsBoolean();
        });
    }

    /** The last request the server got with that parameter or file. */
    private static StubServer.Req request(String name) {
        StubServer.Req found = null;
        for (StubServer.Req r : StubServer.received().toArray(new StubServer.Req[0])) {
            found = r.params.containsKey(name) || r.files.containsKey(name) ? r : found;
        }
        return found;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void pubTalkCountsFacesBoldsUploadsAndPublishes() throws Exception {
        RichEditorActivity a = open("", "pub_talk");
        EditText content = a.findViewById(R.id.content);
        ((EditText) a.findViewById(R.id.title)).setText("今晚的比赛前瞻");
        content.append("abcdefghij");
        assertEquals("990字", text(a, R.id.count));

        click(a, R.id.emoticons);
        GridView grid = a.findViewById(R.id.pub_emoticons);
        assertEquals(View.VISIBLE, grid.getVisibility());
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, grid.getAdapter().getItemId(2));
        assertEquals("986字", text(a, R.id.count));

        content.setSelection(0, 3);
        click(a, R.id.bold);

        content.setSelection(content.length());
        File pic = new File(Environment.getExternalStorageDirectory(), "DCIM/match.jpg");
        pic.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(pic)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        click(a, R.id.picture);
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
        assertTrue(waitClock(() -> content.getText().toString().contains("title=\"picture\"")));
        StubServer.Req upload = request("upfile");
        File stored = upload.files.get("upfile");
        assertEquals(pic.length(), stored.length());
        String tag = "<img src=\"https://imgv1.cdn.example/uploads/" + stored.getName() + "\" title=\"picture\"/>";
        assertTrue(content.getText().toString().contains(tag));

        click(a, R.id.pub_button);
        assertTrue(waitClock(() -> TestSupport.lastUrl(app).startsWith("javascript:handleTalkPublishSuccess")));
        StubServer.Req pub = request("content");
        String html = pub.params.get("content");
        assertEquals("tok|0|<p>今晚的比赛前瞻</p><br>", pub.params.get("access_token") + "|"
                + pub.params.get("comment_status") + "|" + pub.params.get("title"));
        assertTrue(pub.params.get("album_id").matches("\\d+")); // the album the upload was put in
        assertTrue(html.startsWith("<p><b>abc</b>defghij<img src=\"https://imgv1.cdn.example/image/emoji/face_iocn03.png\""));
        assertTrue(html.contains(tag));
        assertTrue(TestSupport.lastUrl(app).startsWith("javascript:handleTalkPublishSuccess('okFn','{\\\"code\\\":0"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void aPictureWithoutAFilePathIsReportedAsNotUploaded() {
        RichEditorActivity a = open("", "pub_talk");
        click(a, R.id.picture);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.providers.media.documents/document/image%3A77")));
        assertEquals("上传失败！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void joinTalkNeedsAnIdAndSendsTheChosenCommentStatus() {
        TestSupport.bridge(app).RichEditor("tok", "2", "", "join_talk", "method=mc.upload.img", PUBLISH, "okFn");
        assertEquals("参数异常", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        RichEditorActivity a = open("88", "join_talk");
        click(a, R.id.set);
        ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        View closed = rows.getAdapter().getView(3, null, rows);
        assertEquals("关闭评论", ((TextView) closed.findViewById(R.id.rich_dialog_content)).getText().toString());
        closed.performClick();
        ((EditText) a.findViewById(R.id.content)).setText("一起看球");
        click(a, R.id.pub_button);
        assertTrue(waitClock(() -> request("content") != null));
        StubServer.Req pub = request("content");
        assertEquals("88|1|", pub.params.get("id") + "|" + pub.params.get("comment_status") + "|" + pub.params.get("title"));
    }

    @Test
    public void shortTitleEmptyContentAndTenthPictureAreRefused() {
        RichEditorActivity a = open("", "pub_talk");
        EditText title = a.findViewById(R.id.title), content = a.findViewById(R.id.content);
        title.setText("五个字标题");
        content.setText("正文");
        click(a, R.id.pub_button);
        assertEquals("标题字数应在6-50字之间", text(a, R.id.title_tip));
        assertEquals(View.VISIBLE, a.findViewById(R.id.title_tip).getVisibility());
        title.setText("");
        content.setText("  ");
        click(a, R.id.pub_button);
        assertEquals("内容不能为空", text(a, R.id.content_tip));
        assertNull(ShadowDialog.getLatestDialog()); // no publishing progress: nothing sent

        StringBuilder nine = new StringBuilder();
        for (int i = 0; i < 9; i++) {
            nine.append("<img src=\"https://imgv1.cdn.example/uploads/p.jpg\" title=\"picture\"/>\n");
        }
        content.setText(nine);
        while (shadowOf(a).getNextStartedActivity() != null) {
            continue;
        }
        click(a, R.id.picture);
        assertEquals("最多插入9张图片", text(a, R.id.content_tip));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void sensitiveWordsShowTheTipWhoseLinkOpensTheTable() {
        RichEditorActivity a = open("", "pub_talk");
        ((EditText) a.findViewById(R.id.content)).setText("周末一起赌球，不用外挂");
        click(a, R.id.pub_button);
        TextView tip = a.findViewById(R.id.sensitive_words_tip);
        assertTrue(waitClock(() -> tip.getVisibility() == View.VISIBLE));
        assertEquals("您输入的内容包含敏感词，点击查看", tip.getText().toString());
        ((Spanned) tip.getText()).getSpans(12, 16, ClickableSpan.class)[0].onClick(tip);
        Dialog table = ShadowDialog.getLatestDialog();
        assertTrue(table instanceof SensitiveWordsDialog && table.isShowing());
        LinearLayout rows = table.findViewById(R.id.table);
        String cells = "";
        for (int i = 0; i < rows.getChildCount(); i += 2) { // a row, then its divider
            LinearLayout row = (LinearLayout) rows.getChildAt(i);
            cells += ((TextView) row.getChildAt(0)).getText() + "|" + ((TextView) row.getChildAt(2)).getText() + ";";
        }
        assertEquals("敏感词|修改建议;赌球|看球;外挂|辅助工具;", cells);
        click(a, R.id.close_sensitive_words_tip);
        assertEquals(View.GONE, tip.getVisibility());
    }
}
