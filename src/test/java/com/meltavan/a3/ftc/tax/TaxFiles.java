package com.meltavan.a3.ftc.tax;

import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import java.io.File;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import jxl.Workbook;
import jxl.write.DateFormat;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/** Test helper: .xls uploads made with jxl, and download plug-ins run as classes of a deployed web application. */
public class TaxFiles {

	/** Writes rows of cells split by '|': "n:1.5" a number, "d:2026-03-15" a date shown dd/MM/yyyy, "" none, else text. */
	public static File xls(File file, String... rows) throws Exception {
		WritableWorkbook wb = Workbook.createWorkbook(file);
		WritableSheet s = wb.createSheet("s", 0);
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		WritableCellFormat df = new WritableCellFormat(new DateFormat("dd/MM/yyyy"));
		for (int r = 0; r < rows.length; r++) {
			String[] cs = rows[r].split("\\|", -1);
			for (int c = 0; c < cs.length; c++) {
				String v = cs[c];
				if (v.startsWith("n:")) s.addCell(new jxl.write.Number(c, r, Double.parseDouble(v.substring(2))));
				else if (v.startsWith("d:")) s.addCell(new DateTime(c, r, f.parse(v.substring(2)), df, DateTime.GMT));
				else if (!v.isEmpty()) s.addCell(new Label(c, r, v));
			}
		}
		wb.write();
		wb.close();
		return file;
	}

	/** Runs a download plug-in loaded from app/WEB-INF/classes/ under dir, filePath and other properties (pairs) set; returns the file it sends. */
	public static Object downloadInWebApp(Class<?> plugin, File dir, String filePath, String... props) throws Exception {
		byte[] code = plugin.getResourceAsStream(plugin.getSimpleName() + ".class").readAllBytes();
		URL classes = new File(dir, "app/WEB-INF/classes/").toURI().toURL();
		Class<?> c = new ClassLoader(TaxFiles.class.getClassLoader()) {
			{
				defineClass(null, code, 0, code.length, new ProtectionDomain(new CodeSource(classes, (Certificate[]) null), null));
			}
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				Class<?> own = findLoadedClass(name);
				return own != null ? own : super.loadClass(name, resolve);
			}
		}.loadClass(plugin.getName());
		Object p = c.getDeclaredConstructor().newInstance();
		c.getMethod("setValue", String.class, String.class).invoke(p, "filePath", filePath);
		for (int i = 0; i < props.length; i += 2) {
			c.getMethod("setValue", String.class, String.class).invoke(p, props[i], props[i + 1]);
		}
		DataMsgBus bus = new DataMsgBus();
		((SubmitListener) p).doSubmitAction(new AbstractForm("t"), bus);
		return bus.getSent().get("download");
	}
}
