/*
 * Runs when the form is created. It looks up the "SC" initial period, takes its "begin" Date,
 * passes that date through DateUtil.preDay, and writes the result as yyyy-MM-dd text into the
 * form's defaultDate widget. The plugin takes no settings, so setValue ignores every name.
 */
package com.meltavan.a3.business.scmst.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.u3Common.busutil.ApUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class GetCurPeriodPlugin extends SqlPlugin implements FormCreateListener {

	@Override
	public void setValue(String name, String value) {

	}

	@Override
	public void onFormCreate(AbstractForm form, DataMsgBus dmb) {
		Map period = ApUtil.getInitPeriodDate("SC");
        // The cast expects the map to hold a Date under "begin"; any other type there throws
        // ClassCastException.
        Date dInitPeriod=(Date)period.get("begin");
        DateUtil.preDay(dInitPeriod);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        sdf.format(DateUtil.preDay(dInitPeriod));
		form.updateWidgetValue("defaultDate", sdf.format(DateUtil.preDay(dInitPeriod)));
	}

}
