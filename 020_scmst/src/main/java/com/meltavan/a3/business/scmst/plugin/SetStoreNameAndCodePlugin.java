/*
 * Shows "[code]name" for the lower and upper store codes on submit, reading each store from
 * CM_Storehouse by cCode through ApUtil.loadMain. setValue must supply four widget names first:
 * two code widgets read from the bus and two display widgets written on the form. The two bounds
 * are handled the same way.
 */
package com.meltavan.a3.business.scmst.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3Common.busutil.ApUtil;

import java.util.Map;

public class SetStoreNameAndCodePlugin extends SqlPlugin implements SubmitListener {

    private String cLowerStoreCodeWidget ;      //仓库下限编码元素

    private String cUpperStoreCodeWidget ;      //仓库上限编码元素

    private String cLowerStoreCodeShowWidget ;      //仓库下限名称元素

    private String cUpperStoreCodeShowWidget ;      //仓库上限名称元素

    /**
     * Unknown names are ignored and values are stored without trimming. A widget name never set
     * stays null.
     */
    @Override
    public void setValue(String name, String value) {
        if ("cLowerStoreCodeWidget".equalsIgnoreCase(name)) {
            cLowerStoreCodeWidget = value;
        } else if ("cUpperStoreCodeWidget".equalsIgnoreCase(name)) {
            cUpperStoreCodeWidget = value;
        } else if ("cLowerStoreCodeShowWidget".equalsIgnoreCase(name)) {
            cLowerStoreCodeShowWidget = value;
        } else if ("cUpperStoreCodeShowWidget".equalsIgnoreCase(name)) {
            cUpperStoreCodeShowWidget = value;
        }
    }

    @Override
    public void doSubmitAction(AbstractForm form, DataMsgBus datamsgbus) {
        // The configured names are used as keys into the submitted data, so they must match the
        // code widgets' names.
        String lowerCode = datamsgbus.getString(cLowerStoreCodeWidget);
        String upperCode = datamsgbus.getString(cUpperStoreCodeWidget);
        String showString = null;
        if (StringUtil.isNotBlank(lowerCode)) {
            Map lowerStore = ApUtil.loadMain("CM_Storehouse","cCode", lowerCode);
            // If no store matches a non-blank code, the display widget keeps its previous text.
            if (!CollectionUtil.isBlankMap(lowerStore)) {
                form.updateWidgetValue(cLowerStoreCodeShowWidget, "[" + CollectionUtil.getStringFromMap(lowerStore, "cCode") + "]" + CollectionUtil.getStringFromMap(lowerStore, "cName"));
            }
        } else {
            // A blank code clears the display text, so it does not stay out of step with the code
            // field.
            form.updateWidgetValue(cLowerStoreCodeShowWidget, "");
        }

        if (StringUtil.isNotBlank(upperCode)) {
                Map upperStore = ApUtil.loadMain("CM_Storehouse","cCode", upperCode);
                if (!CollectionUtil.isBlankMap(upperStore)) {
                    form.updateWidgetValue(cUpperStoreCodeShowWidget, "[" + CollectionUtil.getStringFromMap(upperStore, "cCode") + "]" + CollectionUtil.getStringFromMap(upperStore, "cName"));
                }
        } else {
            form.updateWidgetValue(cUpperStoreCodeShowWidget, "");
        }
    }

}
