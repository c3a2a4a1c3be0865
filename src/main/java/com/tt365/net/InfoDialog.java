package com.tt365.net;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;

/**
 * Title-less dialog that keeps the values given to its constructor and, when first created, hands
 * itself to a ProfileCardView sized to a fraction of the screen. display only calls show, which
 * runs onCreate the first time.
 */
public final class InfoDialog extends Dialog {
  public String title;
  public long timestamp;
  public String subtitle;
  public String detail;
  public byte kind;
  public int moves;
  public int score;
  public String note;
  public String whiteRating;
  public String blackRating;
  public Context context;

  public InfoDialog(Context context0, String title0, long id,
      String subtitle, String detail, byte kind, int moves, int score, String note,
      String whiteRating, String blackRating) {
    super(context0);
    // Defaults are assigned and then overwritten from the arguments. Only detail is null-checked,
    // and a null detail becomes an empty string; note and the rating strings are stored as given.
    this.title = null;
    this.timestamp = 0;
    this.subtitle = null;
    this.detail = null;
    this.kind = 0;
    this.moves = 0;
    this.score = 0;
    this.note = "";
    this.whiteRating = "-1.0";
    this.blackRating = "-1.0";
    this.context = null;
    this.context = context0;
    this.title = title0;
    this.timestamp = id;
    this.subtitle = subtitle;
    if (detail == null) {
      detail = "";
    }
    this.kind = kind;
    this.detail = detail;
    this.moves = moves;
    this.score = score;
    this.note = note;
    this.whiteRating = whiteRating;
    this.blackRating = blackRating;
  }

  public final void display() {
    this.show();
  }

  @Override
  protected final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Feature 1 is Window.FEATURE_NO_TITLE, which has to be requested before setContentView.
    this.requestWindowFeature(1);
    DisplayMetrics displayMetrics = new DisplayMetrics();
    this.getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    int displayWidth = displayMetrics.widthPixels;
    int displayHeight = displayMetrics.heightPixels;
    float xdpi = displayMetrics.density;
    int dpi = displayMetrics.densityDpi;
    int dialog_w;
    int dialog_h;
    // Portrait uses 8/9 of the width and 4/5 of the height, a square screen 8/9 of each, and
    // landscape 4/5 of the width and the full height; 1080x1920 gives 960x1536.
    if (displayWidth < displayHeight) {
      dialog_w = displayWidth * 8 / 9;
      dialog_h = displayHeight * 4 / 5;
    } else if (displayWidth == displayHeight) {
      dialog_w = displayWidth * 8 / 9;
      dialog_h = displayHeight * 8 / 9;
    } else {
      dialog_w = displayWidth * 4 / 5;
      dialog_h = displayHeight;
    }
    ProfileCardView infoDisplayView = new ProfileCardView(this, this, this.context, dialog_w, dialog_h);
    this.setContentView(infoDisplayView);
  }
}
