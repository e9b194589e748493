/*
 * Copies files or streams through a 1024-byte buffer, packs a folder tree into a zip archive,
 * creates a single directory and deletes a file or folder tree. Copy failures are printed and
 * rethrown as BusinessException with a fixed message, while zip failures reach the caller as
 * checked exceptions. The zip overload taking paths opens the output file and hands the work to
 * the stream overload, which walks the tree depth-first and writes one entry per directory and
 * file.
 */
package com.meltavan.a3.ftc.tax.service;

import com.meltavan.platform.exception.BusinessException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;

public class FileUtil {

	/**
	 * Opens both files and hands them to the stream overload, which also closes them; the closes
	 * here still run when opening the target fails after the source was already opened.
	 */
	public static void CopyOneFile(String sourceFile,String targetFile){
		InputStream In = null;
		OutputStream Out = null;
		try {
			In = new FileInputStream(sourceFile);
			Out = new FileOutputStream(targetFile);
			CopyOneFile(In , Out);
		} catch (Exception e) {
			e.printStackTrace();
			throw new BusinessException("复制文件时发生异常。");
		} finally {
			try {
				if(In != null){
					In.close();
				}
				if(Out != null){
					Out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Both streams are closed once copying ends, so a caller cannot keep writing to Out
	 * afterwards.
	 */
	public static void CopyOneFile(InputStream In, OutputStream Out){
		try {
		    byte b[]=new byte[1024];
		    int len=0;
		    
		    while((len=In.read(b))>0){
		        Out.write(b,0,len);
		    }
		 
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new BusinessException("复制文件时发生异常。");
		} finally {
			try {
				if(In != null){
					In.close();
				}
				
				if(Out != null){
					Out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void zip(String srcFolder, String zipfile) throws Exception {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipfile));
        try {
            // Level 9 is the strongest deflate setting, and GBK sets the encoding used for entry
            // names.
            out.setLevel(9);
            out.setEncoding("GBK");
            zip(out, new File(srcFolder), "");
        } finally {
            out.close();
        }
    }

    public static void zip(ZipOutputStream out, File f, String base)
            throws Exception {
        // Both branches alike add an entry of base plus a slash; at the top call base is empty, so
        // the root entry is "/" and children are named by file name alone, e.g. folder x holding
        // y.txt and sub/z gives "/", "y.txt", "sub/" and "sub/z".
        if (f.isDirectory()) {
            File[] fl = f.listFiles();
            if (System.getProperty("os.name").startsWith("Windows")) {
                out.putNextEntry(new ZipEntry(base + "/"));
                base = base.length() == 0 ? "" : base + "/";
            } else {
                out.putNextEntry(new ZipEntry(base + "/"));
                base = base.length() == 0 ? "" : base + "/";
            }
            for (int i = 0; i < fl.length; i++) {
                zip(out, fl[i], base + fl[i].getName());
            }
        } else {
            // A file's bytes are copied one at a time into an entry named by its path relative to
            // the zipped folder.
            out.putNextEntry(new ZipEntry(base));
            FileInputStream in = new FileInputStream(f);
            try {
                int b;
                while ((b = in.read()) != -1) {
                    out.write(b);
                }
            } finally {
                in.close();
            }
        }
    }
    
    /**
     * Only the last path element is created, since mkdir makes no missing parents; a path that
     * already exists, file or folder, is returned unchanged.
     */
    public static File makeDir(String fileName) {
		File OutputFile=new File(fileName);
		if(!OutputFile.exists())
			OutputFile.mkdir();
		return OutputFile;
	}
    
    public static void removeFile(File file)
    {
    	// Children are removed depth-first so that each directory is already empty when its own
    	// delete runs.
    	if (file.isDirectory())
    	{
    		File[] files = file.listFiles();
            if (files!=null && files.length!=0)
            {
                for (int i = 0; i < files.length; i++)
                {
                	removeFile(files[i]);
                	files[i].delete();
                }
            }    		
    	}
    	file.delete();
    }
}
