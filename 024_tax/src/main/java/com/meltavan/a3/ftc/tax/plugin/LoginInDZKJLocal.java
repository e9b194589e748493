/*
 * Opens the remote bookkeeping site in a new window after checking that it can be reached. The
 * loginInDZ action builds a login URL from the A6URL preference and the stored notelabel, and it
 * refuses when no notelabel has been imported. The testLoginIn action builds an init URL from the
 * A6Url value on the bus. Both actions then call the invoice web service's test method and turn
 * any failure into a timeout message.
 */
package com.meltavan.a3.ftc.tax.plugin;

import com.meltavan.a3.ftc.tax.convertxml.util.XmlUtil;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.command.OpenWindowCommand;
import com.meltavan.platform.view.listener.SubmitListener;

import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SSLProtocolSocketFactory;

/**
 * 定制A2到A6 本地代账客户端  登录系统插件
 *
 */
public class LoginInDZKJLocal extends SqlPlugin implements SubmitListener {
	@Override
	public void doSubmitAction(AbstractForm source, DataMsgBus paramDataMsgBus) {//表单alias，内存数据模型
		String msg = "";
		String url = "";
		if(paramDataMsgBus.isAction("loginInDZ")){//登录
			Prefer.reLoad("A3_FTC_Tax_A6URL");
			String a6URL = Prefer.get("A3_FTC_Tax_A6URL");

			String result="select notelabel from PT_Csgl where code = ?";
			String notelabel = getDbService().getStringResult(result, new Object[]{"A3_FTC_Tax_UserInfo"});
			if(notelabel == null || "".equals(notelabel)){
				throw new BusinessException("对不起，您没有权限访问此功能！请确认是否正确导入授权文件。");
			}
			url = a6URL+"/pt/canvas?formid=common_fromA3Tax_login_form&"+notelabel;
		}else if(paramDataMsgBus.isAction("testLoginIn")){//测试代账网站链接
			String a6URL = paramDataMsgBus.getString("A6Url");
			url = a6URL +"/pt/canvas?formid=common_initA6Url_form";
		}
		msg = "连接超时，原因可能为：\n1、代账网址设置错误。\n2、代账服务器未启用。\n3、网络未连接上。\n请检查。";
		SSLProtocolSocketFactory sslFactory = new SSLProtocolSocketFactory();
		// This registers an https protocol on port 8443 globally, on every submit, and replaces
		// any earlier commons-httpclient registration.
		Protocol.registerProtocol("https", new Protocol("https", sslFactory, 8443));
		try{
			XmlUtil.getInvoiceInterface("txInvoiceService.ws").test("testOpen");
		}catch (Exception e) {
			throw new BusinessException(msg);
		}
		// Only the test action closes the modal it was opened from.
		if(paramDataMsgBus.isAction("testLoginIn")){
			source.executeJs("PT.closeModal();");
		}
		source.sendCommand(new OpenWindowCommand(url));
		
	}

	@Override
	public void setValue(String key, String value) {
		
	}
	
}
