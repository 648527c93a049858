/*
 * Gives a ViewSwitcher a freshly inflated view from one layout resource each time it asks.
 */
package android.ext.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ViewSwitcher;

public class SimpleViewFactory implements ViewSwitcher.ViewFactory {

  private LayoutInflater m_inflater;
  private int m_resource;

  public SimpleViewFactory(Context context, int resource) {
    m_inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    m_resource = resource;
  }

  @Override
  public View makeView() {
    // With a null root, the layout's own layout_ attributes are not applied, and the switcher adds
    // the view itself.
    return m_inflater.inflate(m_resource, null, false);
  }

}
