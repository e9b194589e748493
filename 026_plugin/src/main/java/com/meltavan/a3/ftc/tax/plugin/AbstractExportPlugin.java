/*
 * Fills an Excel template with rows supplied by a subclass and packs the result into a per-user
 * zip for download. An "export" action copies the template from the templates folder into the
 * user's export folder and opens the copy with jxl. It then reads the key row of sheet 0, asks
 * orgData for the rows and writes them. The finally block saves the workbook and zips the folder.
 * A later "download" action on the same instance sends the zip whose path the export stored in
 * filePath.
 */
package com.meltavan.a3.ftc.tax.plugin;

import com.meltavan.a3.ftc.tax.common.FileUtil;
import com.meltavan.a3.ftc.tax.util.OutputFormatPlugin;
import com.meltavan.platform.core.ProductInfo;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.MathUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.NumberFormats;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

public abstract class AbstractExportPlugin extends SqlPlugin implements
        SubmitListener {

    /**
     * Template file name under the web root's templates folder; also the name of the copy written
     * to the user's export folder.
     */
    protected String fileName;
    /**
     * Zero-based row of sheet 0 whose cell texts are the map keys; the key in column n decides
     * what goes into column n of every data row.
     */
    protected int keyRow;
    /**
     * Zero-based sheet row that receives the first data row; data row m lands on row m + startRow.
     */
    protected int startRow;

    /**
     * Writable copy opened by doSubmitAction and filled by ExportToExcel; the finally block
     * writes, closes and resets it to null so the next export starts with a fresh workbook.
     */
    private WritableWorkbook wwb = null;
    private Cell[] keys;
    /**
     * Web-relative zip path set by an export and read by a later download call on the same
     * instance.
     */
    private String filePath;

    /* (non-Javadoc)
     * @see com.meltavan.platform.core.Plugin#setValue(java.lang.String,
     * java.lang.String)
     */
    public void setValue(String name, String value) {
        if ("fileName".equals(name)) {
            fileName = value;
        } else if ("keyRow".equals(name)) {
            // Integer.parseInt throws NumberFormatException for a non-numeric setting, and the
            // same applies to startRow below.
            keyRow = Integer.parseInt(value);
        } else if ("startRow".equals(name)) {
            startRow = Integer.parseInt(value);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.meltavan.platform.view.listener.SubmitListener#doSubmitAction(com.meltavan
     * .platform.view.AbstractForm, com.meltavan.platform.view.DataMsgBus)
     */
    public void doSubmitAction(AbstractForm form, DataMsgBus msgBus) {
        if (msgBus.isAction("export")) {
            List<Map> dataList = null;
            FileInputStream xlsTemplate = null;
            Workbook wbRead = null;
            String webRealPath = null;
            String name = null;
            String fileDir = null;
            boolean exported = false;
            try {
                webRealPath = ProductInfo.getWebRealPath();
                name = SecurityService.getName();
                fileDir = webRealPath + "export/" + name;
                FileUtil.makeDir(fileDir);
                String xlsTemplatePath = webRealPath + "templates/" + this.fileName;
                String xlsPath = fileDir + "/" + this.fileName;
                // Set before any file work, so it names the zip even if the export later fails.
                this.filePath = "/export/" + name + ".zip";
                FileUtil.CopyOneFile(xlsTemplatePath, xlsPath);
                File srcFile = new File(xlsPath);
                if (!srcFile.exists())
                    throw new BusinessException("拷贝《" + this.fileName + "》文件失败。");
                xlsTemplate = new FileInputStream(srcFile);
                wbRead = Workbook.getWorkbook(xlsTemplate);
                // The writable workbook is created over the same path as the copy, with the read
                // workbook as its source; its contents reach disk only when write() runs in the
                // finally block.
                wwb = Workbook.createWorkbook(new File(xlsPath), wbRead);
                Sheet rs = wbRead.getSheet(0);
                // The key row is read from the template copy before orgData runs.
                this.keys = rs.getRow(this.keyRow);
                dataList = orgData(form, msgBus);
                ExportToExcel(dataList);
                exported = true;
            } catch (Exception e) {
                // BusinessException and CodeException pass through unchanged; any other failure is
                // replaced by a generic export-failed BusinessException.
                e.printStackTrace();
                if (e instanceof BusinessException) {
                    throw (BusinessException) e;
                }
                if (e instanceof CodeException) {
                    throw (CodeException) e;
                }
                throw new BusinessException("导出文件失败。");
            } finally {
                try {
                    // Runs even after a failure, so any cells added before the error are still
                    // written to the copy and zipped.
                    if (wwb != null) {
                        wwb.write();
                        wwb.close();
                        wwb = null;
                    }
                    if (wbRead != null) {
                        wbRead.close();
                    }
                    if (xlsTemplate != null) {
                        xlsTemplate.close();
                    }
                    // Packs fileDir into export/<user>.zip, the file that filePath points to.
                    FileUtil.zip(fileDir, webRealPath + "export/" + name
                            + ".zip");
                } catch (Exception e) {
                    e.printStackTrace();
                    // A cleanup error is raised only when the export itself succeeded; after a
                    // failed export it is swallowed, so the exception from the try block is the
                    // one the caller sees.
                    if (exported) {
                        throw new BusinessException("导出文件失败。");
                    }
                }
            }
        } else if (msgBus.isAction("download")) {
            // Relies on filePath from an earlier export on this instance; the path is resolved
            // against the web root.
            String webRealPath = ProductInfo.getWebRealPath();
            msgBus.send("download", new File(webRealPath + filePath));
        }
    }

    /**
     * Subclasses return one map per output row, keyed by the key-row texts; keys the template does
     * not list are ignored, and null values leave the template cell untouched.
     */
    public abstract List<Map> orgData(AbstractForm form, DataMsgBus msgBus);

    @SuppressWarnings("unchecked")
    private void ExportToExcel(List<Map> dataList) throws IOException,
            WriteException {

        WritableWorkbook wwb = this.wwb;
        WritableSheet ws = wwb.getSheet(0);

        // All cells share one text-formatted style in the font named here at size 10, so numbers
        // are written as labels, not numeric cells.
        WritableFont arial10font = new WritableFont(WritableFont
                .createFont("宋体"), 10);
        WritableCellFormat arial10format = new WritableCellFormat(arial10font,
                NumberFormats.TEXT);

        for (int m = 0; m < dataList.size(); m++) {
            Map data = dataList.get(m);
            for (int n = 0; n < keys.length; n++) {
                // Keys are trimmed, so stray spaces in the template cells still match the map
                // keys.
                String aKey = keys[n].getContents().trim();
                if (data.get(aKey) != null) {
                    String val ;
                    // A zero BigDecimal with a large scale prints in scientific form; for example,
                    // new BigDecimal("0E-8").toString() gives "0E-8". Such values are written as
                    // "0.00000000" instead.
                    if(data.get(aKey) instanceof BigDecimal && ((BigDecimal) data.get(aKey)).signum() == 0
                            && data.get(aKey).toString().contains("0E")) {
                          val = "0.00000000";
                    }else {
                        val = data.get(aKey).toString();
                    }
                    // Overrides the text chosen above for these three amount keys, the zero case
                    // included.
                    if("iNTaxAmount".equals(aKey) || "iTaxRate".equals(aKey) || "iTaxAmount".equals(aKey)){
                        // 按照进项模块，二位小数进行展示
                        val = OutputFormatPlugin.getFmStringWithScale(MathUtil.toBigDecimal(data.get(aKey)),2);
                    }
                    // The column follows the key's position and the row is offset by startRow:
                    // with startRow 3, data row 0 at key index 2 goes to column 2, row 3.
                    Label aLabel = new Label(n, m + startRow, val,
                            arial10format);
                    ws.addCell(aLabel);
                }
            }
        }
    }

}
