/*
 * Relabels custom-item controls on a form from its format configuration when the form is created.
 * setValue must receive the formatForm code before onFormCreate runs. onFormCreate reads the
 * configured items for that code and keeps those whose GUID contains Define or define. It then
 * sends one JavaScript string that sets the label of each matching control.
 */
package com.meltavan.a3.business.scmreport.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;

import java.util.List;
import java.util.Map;

/*
 * 动态显示 自定义项。<br/>
 * 根据格式表单中配置的自定义项名称，设置对应控件的标签文字。
 */
public class CreateDefineByFormatFormPlugin extends SqlPlugin implements FormCreateListener
{
    /**
     * Format code read from the plugin configuration; stays null until setValue is called with the
     * key formatForm.
     */
    String formatForm = null;
        
    /* 插入编辑框属性以及属性值对
     * <ul>
     *     <li>formatForm</li> 编辑框属性：存储的表单格式的编码
     * </ul>
     */
    public void setValue(String key, String value)
    {
        if ("formatForm".equals(key))
        {
            //注册"formatForm"时，value即为用户输入的表单格式的编码
            formatForm = value;
        }
    }

    @Override
    public void onFormCreate(AbstractForm form, DataMsgBus dataBus)
    {
        StringBuffer sb = new StringBuffer();
        // With no format code the query and loop are skipped, and an empty script is still passed
        // to executeJs.
        if ( !(formatForm==null || "".equals(formatForm)))
        {
            List<Map<String, Object>> resultList = null;

            String sqlF = "select cItemGUID, cItemVName from CM_FormatConfig where cFormID = ?";//根据表单格式的编码查出各项及其显示名称
            resultList = getDbService().getListResult(sqlF, new Object[]{formatForm });
            if (resultList!=null && resultList.size() > 0)
            {
                for (int i = 0; i < resultList.size(); i++)
                {
                    String cItemGUID = ((Map<String,Object>)resultList.get(i)).get("cItemGUID").toString().trim();
                    String cItemVName = ((Map<String,Object>)resultList.get(i)).get("cItemVName").toString().trim();
                    // The match covers only these two spellings; e.g. cDefine3 matches, DEFINE3
                    // does not.
                    if (cItemGUID.contains("Define") || cItemGUID.contains("define"))
                    {
                        //包含Define或define字样的项为自定义项
                        //利用关键字设置其标签文字
                        String safeName = cItemVName.replace("\\", "\\\\").replace("'", "\\'");
                        // The w(...) check skips items whose label control is absent on the page.
                        sb.append("if(w('" + cItemGUID + ".label')){w('" + cItemGUID + ".label').set('" + safeName + "');}");
                    }
                }
            }
        }
        //执行处理
        form.executeJs(sb.toString());
    }

}
