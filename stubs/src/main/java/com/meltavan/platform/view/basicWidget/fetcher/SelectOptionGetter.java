// Stand-in for the host platform: SelectOptionGetter, the options of a combo box, only what the plug-ins call.
package com.meltavan.platform.view.basicWidget.fetcher;

import java.util.List;
import java.util.Map;

import com.meltavan.platform.view.DataMsgBus;

/** Gives the options of a combo box, one row map each. */
public interface SelectOptionGetter {

	List<Map> getOptions(DataMsgBus bus);
}
