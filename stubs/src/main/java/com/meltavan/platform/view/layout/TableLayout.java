// Stand-in for the host platform: TableLayout, a layout in table form, only what the plug-ins call.
package com.meltavan.platform.view.layout;

import com.meltavan.platform.view.Layout;

/** A layout placing its widgets in a table. */
public class TableLayout extends Layout {
}
