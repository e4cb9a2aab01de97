package com.google.android.material.theme.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

/**
 * Returns a context that carries the material theme overlay declared for a view, or the given
 * context unchanged when there is nothing to apply.
 */
public class a {
  private static final int[] a = new int[] {android.R.attr.theme, R.attr.theme};
  private static final int[] b = new int[] {R.attr.materialThemeOverlay};

  /**
   * Reads android:theme first, then the app theme attribute; 0 means neither is set.
   */
  private static int a(Context context, AttributeSet attrs) {
    TypedArray typedArray = context.obtainStyledAttributes(attrs, a);
    int androidThemeId = typedArray.getResourceId(0, 0);
    int appCompatThemeId = typedArray.getResourceId(1, 0);
    typedArray.recycle();
    // android:theme wins when both are present.
    return androidThemeId == 0 ? appCompatThemeId : androidThemeId;
  }

  /**
   * Unlike a(), this also honours defStyleAttr and defStyleRes, so the overlay may come from a
   * default style.
   */
  private static int b(
      Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    TypedArray typedArray =
        context.obtainStyledAttributes(attrs, b, defStyleAttr, defStyleRes);
    int materialThemeId = typedArray.getResourceId(0, 0);
    typedArray.recycle();
    return materialThemeId;
  }

  public static Context c(
      Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    int materialThemeOverlayId = b(context, attrs, defStyleAttr, defStyleRes);
    boolean matchesMaterialThemeOverlay =
        context instanceof ContextThemeWrapper
            && ((ContextThemeWrapper) context).getThemeResId() == materialThemeOverlayId;
    if (materialThemeOverlayId == 0 || matchesMaterialThemeOverlay) {
      // If we don't have a valid material theme overlay or the context already matches the theme
      // overlay, return the initial context.
      return context;
    }

    // Wrap the context in a theme wrapper carrying the material theme overlay.
    Context wrappedContext = new ContextThemeWrapper(context, materialThemeOverlayId);

    // Applied with force=true after the overlay, so a view's own theme attribute takes precedence
    // over it.
    int androidThemeOverlayId = a(context, attrs);
    if (androidThemeOverlayId != 0) {
      wrappedContext.getTheme().applyStyle(androidThemeOverlayId, true);
    }

    return wrappedContext;
  }
}
