// Stand-in for the supernova emoji library's EmojIconActions (served by no registry here):
// the emoji button opens a small picker above the root view, and the chosen emoji is put into
// the edit field at the cursor. While the picker shows, the button shows the keyboard icon.
package hani.momanii.supernova_emoji_library.Actions;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

public class EmojIconActions {
    /**
     * This stub's picker offers only these twelve fixed entries in one grid, while the library's
     * popup offers many emoji across category pages.
     */
    static final String[] EMOJI = {"\uD83D\uDE00", "\uD83D\uDE02", "\uD83D\uDE0A", "\uD83D\uDE0D", "\uD83D\uDE18",
            "\uD83D\uDE0E", "\uD83D\uDE22", "\uD83D\uDE21", "\uD83D\uDC4D", "\uD83D\uDC4F", "\uD83D\uDE4F", "\u2764\uFE0F"};

    private final Context mContext;
    private final View mRootView;
    private final EmojiconEditText mEditText;
    private final ImageView mButton;
    private int mKeyboardIcon, mSmileyIcon;
    private PopupWindow mPopup;

    public EmojIconActions(Context context, View rootView, EmojiconEditText editText, ImageView emojiButton) {
        mContext = context;
        mRootView = rootView;
        mEditText = editText;
        mButton = emojiButton;
    }

    public void setIconsIds(int keyboardIcon, int smileyIcon) {
        mKeyboardIcon = keyboardIcon;
        mSmileyIcon = smileyIcon;
        mButton.setImageResource(smileyIcon);
    }

    public void ShowEmojIcon() {
        GridView grid = new GridView(mContext);
        grid.setNumColumns(6);
        grid.setAdapter(new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, EMOJI));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int start = Math.max(mEditText.getSelectionStart(), 0);
                int end = Math.max(mEditText.getSelectionEnd(), 0);
                mEditText.getText().replace(Math.min(start, end), Math.max(start, end), EMOJI[position]);
            }
        });
        grid.setBackgroundColor(0xFFFFFFFF);
        mPopup = new PopupWindow(grid, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (mSmileyIcon != 0) {
                    mButton.setImageResource(mSmileyIcon);
                }
            }
        });
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPopup.isShowing()) {
                    mPopup.dismiss();
                } else {
                    mPopup.showAtLocation(mRootView, Gravity.BOTTOM, 0, mRootView.getHeight() / 3);
                    if (mKeyboardIcon != 0) {
                        mButton.setImageResource(mKeyboardIcon);
                    }
                }
            }
        });
    }
}
