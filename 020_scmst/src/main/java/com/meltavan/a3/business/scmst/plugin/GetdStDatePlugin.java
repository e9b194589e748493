/*
 * Runs on submit. It computes the same value GetCurPeriodPlugin shows on form creation: the "SC"
 * initial period's begin date, passed through DateUtil.preDay and formatted as yyyy-MM-dd. The
 * text is handed back through form.setReturn instead of into a widget.
 */
package com.meltavan.a3.business.scmst.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3Common.busutil.ApUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class GetdStDatePlugin extends SqlPlugin implements SubmitListener {

	@Override
	public void setValue(String name, String value) {

	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus dmb) {
		Map period = ApUtil.getInitPeriodDate("SC");
        Date dInitPeriod=(Date)period.get("begin");
        // The formatter is created per call, so concurrent submits never share one
        // SimpleDateFormat instance.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		form.setReturn(sdf.format(DateUtil.preDay(dInitPeriod)));
	}

}
