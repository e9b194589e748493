/*
 * Sets up an outbound stock bill form and reacts to bill actions around submission. On creation it
 * reloads several preferences, stores them in the page bus and some of them in the session, may
 * hide the discount button, then runs the configured script. doBeforeBillSubmit republishes those
 * parameters for four actions and can reject a save based on the bill date. doAfterBillSubmit
 * hides price and cost grid columns, sets the print limit from the display settings, and fills in
 * a default date on new bills.
 */
package com.meltavan.a3.business.csout.plugin;

import com.meltavan.a3.business.retail.fetcher.DisplayInfoGetFetcher;
import com.meltavan.platform.bill.BillActionBeforeAfterConductor;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.u3Common.busutil.ApUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 建立界面事件，初始化界面参数。
 * 监听单据新建/加载/修改等动作，按显示设置控制折扣按钮以及价格、成本列的显示。
 */
public class InitCsOutOnFormCreatePlugin extends BillActionBeforeAfterConductor implements FormCreateListener {

    /**
     * Empty until setValue receives the key "script"; onFormCreate always executes whatever is
     * held here.
     */
    private String script = "";

    public void onFormCreate(AbstractForm form, DataMsgBus bus) {
        setFormParam(form);
        // Runs after setFormParam, so the values it stored are already in the page bus when the
        // script executes.
        form.executeJs(script);
    }

    /**
     * The key match ignores case, and every other key is ignored.
     */
    public void setValue(String key, String value) {
        if ("script".equalsIgnoreCase(key)) {
            script = value;
        }
    }

    private void setFormParam(AbstractForm form) {
        // Each preference is reloaded immediately before it is read.
        Prefer.reLoad("A3_SC_PriceRule_csOut");
        // Only "0" selects the untaxed key "price"; "1", any other value or null selects
        // "taxprice".
        String priceKey = "0".equalsIgnoreCase(Prefer.get("A3_SC_PriceRule_csOut")) ? "price" : "taxprice";// 0未税，1含税
        form.storeIntoPageBus("CsiPriceType", priceKey);
        form.updateWidgetValue("CsiPriceType", priceKey);
        // The same key is written to the page bus, the widget and the session under the name
        // CsiPriceType.
        SessUtil.setAttribute("CsiPriceType", priceKey);

        Prefer.reLoad("A3_SC_DoTaxRate_csOut");
        form.storeIntoPageBus("CsDoTaxRate", Prefer.get("A3_SC_DoTaxRate_csOut"));

        Prefer.reLoad("U3_ST_AMTPrecision");
        String amtprecision = Prefer.get("U3_ST_AMTPrecision");
        form.storeIntoPageBus("amtprecision", amtprecision);
        SessUtil.setAttribute("amtprecision", amtprecision);

        Prefer.reLoad("U3_ST_PricePrecision");
        String ipriceprecision = Prefer.get("U3_ST_PricePrecision");
        form.storeIntoPageBus("ipriceprecision", ipriceprecision);
        SessUtil.setAttribute("ipriceprecision", ipriceprecision);

        Prefer.reLoad("A3_SC_CopyCost");
        form.storeIntoPageBus("copycost", Prefer.get("A3_SC_CopyCost"));

        // Index 0 is the price-display flag, and only "0" hides the discount button. A value such
        // as "2" keeps the button here, but setDisplayInfo would still hide the price columns
        // because it shows them only for "1".
        List result = new DisplayInfoGetFetcher(getDbService()).getDisplayInfo();
        if ("0".equalsIgnoreCase((String) result.get(0))) {
            form.changeLinkToState("oprt_menu.btn_discount", "nodisplay");
        }
    }

    public void doAfterBillSubmit(AbstractForm form, DataMsgBus bus) {
        // Column hiding runs only for these six actions, while setInitDate is called after every
        // action and itself acts only on "new".
        if (bus.isAction("new") || bus.isAction("load") || bus.isAction("preparemodify") || bus.isAction("change")
                || bus.isAction("format") || bus.isAction("create")) {
            updateList(form, bus);
        }
        setInitDate(form, bus);
    }

    /**
     * 新建单据时，表头单据日期默认为初次启用期间开始日的前一天
     */
    public void setInitDate(AbstractForm form, DataMsgBus bus) {
        if (bus.isAction("new")) {
            // Takes the start of the first SC period, steps back one day, formats it and keeps the
            // first ten characters of the string.
            form.updateWidgetValue("dDate", DateUtil.date2Str(DateUtil.preDay((Date) ApUtil.getInitPeriodDate("SC").get("begin")))
                    .substring(0, 10));
        }
    }

    public void doBeforeBillSubmit(AbstractForm form, DataMsgBus bus) {
        // Only these four actions refresh the form parameters; "format" and "create" do not.
        if (bus.isAction("new") || bus.isAction("load") || bus.isAction("preparemodify") || bus.isAction("change")) {
            setFormParam(form);
        }
        // The date check applies only when dDate is set, and it throws only on "save".
        if (bus.getDate("dDate") != null && !isHasSystemInit(bus)) {
            if (bus.isAction("save")) {
                throw new CodeException("business_a3scm_csoutreturn.afterdate", new String[0]);
            }
        }
    }

    /**
     * 判断当前单据的单据日期是否在系统初次启用期间开始日之前
     *
     * @return true-日期在初次启用期间前 false-日期在初次启用期间后
     */
    private boolean isHasSystemInit(DataMsgBus bus) {
        // 获取初次启用日期
        Date initDate = (Date) ApUtil.getInitPeriodDate("SC").get("begin");
        // 判断是否在初次启用日期内
        if (DateUtil.is1After2(initDate, bus.getDate("dDate"))) {
            // True exactly when is1After2 reports the first-period start as after the bill date;
            // otherwise the save is rejected.
            return true;
        }
        return false;
    }

    private void updateList(AbstractForm form, DataMsgBus bus) {
        setDisplayInfo(form, bus);
    }

    /**
     * 依据显示设置隐藏价格、金额列和成本列，并设置打印限制
     */
    private void setDisplayInfo(AbstractForm form, DataMsgBus bus) {
        // Index 0 controls price and amount columns and index 1 controls cost columns, and only
        // the exact string "1" shows them.
        List result = new DisplayInfoGetFetcher(getDbService()).getDisplayInfo();
        boolean isShowPrice = "1".equals(result.get(0));
        boolean isShowCash = "1".equals(result.get(1));
        GridCommand command;
        // 处理 金额列隐藏
        if (!isShowPrice) { // 金额
            // Each group of columns gets its own GridCommand on the "list" grid, sent separately.
            command = new GridCommand("list");
            command.setColumnHidden("iQuotedPrice", true);
            command.setColumnHidden("iQuotedAMT", true);
            command.setColumnHidden("iUnitPrice", true);
            command.setColumnHidden("iAMT", true);
            command.setColumnHidden("iTaxPrice", true);
            command.setColumnHidden("iTotal", true);
            command.setColumnHidden("iDisRate", true);
            command.setColumnHidden("iDisAMT", true);
            command.setColumnHidden("iTaxRate", true);
            command.setColumnHidden("iTax", true);
            form.sendCommand(command);
        }
        if (!isShowCash) { // 成本
            command = new GridCommand("list");
            command.setColumnHidden("iUnitCost", true);
            command.setColumnHidden("iCost", true);
            form.sendCommand(command);
        }
        // Print limit codes: 1 shows both, 2 shows cost only, 3 shows price only, 4 shows neither.
        if (!isShowCash && !isShowPrice) {
            form.updateWidgetValue("printLimit", "4", bus);
        } else if (!isShowCash && isShowPrice) {
            form.updateWidgetValue("printLimit", "3", bus);
        } else if (isShowCash && !isShowPrice) {
            form.updateWidgetValue("printLimit", "2", bus);
        } else {
            form.updateWidgetValue("printLimit", "1", bus);
        }
    }

    /**
     * Supplies no preferences.
     */
    public Map<String, String> initPreference(AbstractForm form, DataMsgBus bus) {
        return null;
    }

}
