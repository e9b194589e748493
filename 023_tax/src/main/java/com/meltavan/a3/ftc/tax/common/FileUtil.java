/*
 * Static file helpers for the tax module: copying one file through a 1 KB buffer, zipping a file
 * or directory tree into one archive with GBK-encoded entry names, creating a single directory,
 * and deleting a directory tree. Copy failures surface as BusinessException. Zip failures
 * propagate to the caller. The directory helpers report failure only through their return value,
 * or not at all.
 */
package com.meltavan.a3.ftc.tax.common;

import com.meltavan.platform.exception.BusinessException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;

public class FileUtil {

	/**
	 * 复制文件
	 * @param sourcePath 源文件路径
	 * @param desPath 目标路径
	 */
	public static void CopyOneFile(String sourcePath,String desPath){
		InputStream is = null;
		OutputStream os = null;
		try {
			is = new FileInputStream(sourcePath);
			os = new FileOutputStream(desPath);
			FileUtil.CopyOneFile(is, os);
		} catch (Exception e) {
			e.printStackTrace();
			throw new BusinessException("复制文件时发生异常。");
		}finally{
			try {
				if(is!=null)
					is.close();
				if(os!=null)
					os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 复制文件
	 * @param is 源文件流
	 * @param os 目标流
	 */
	public static void CopyOneFile(InputStream is,OutputStream os){
		try {
			byte[] buffer = new byte[1024];
			int r = 0;
			// read returns -1 at end of stream, which ends the loop; the finally block closes both
			// streams, so the caller cannot reuse them after this call.
			while((r = is.read(buffer))>0){
				os.write(buffer, 0, r);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new BusinessException("复制文件时发生异常。");
		}finally{
			try {
				if(is!=null)
					is.close();
				if(os!=null)
					os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 将制定文件压缩为zip文件(这是ant的api)
	 * @param sourcepath 如D:\temp
	 * @param zippath 压缩文件路径名称如d:\test.zip
	 * @throws Exception
	 */	
	public static void zip(String sourcepath, String zippath) throws Exception{
		// The archive file is created first, and the compression level and the charset for entry
		// names are set before the first entry is written.
		ZipOutputStream zipout = new ZipOutputStream(new FileOutputStream(zippath));
		try {
			zipout.setLevel(Deflater.BEST_COMPRESSION);
			zipout.setEncoding("GBK");
			// An empty base puts the source directory's children at the archive root: D:\temp
			// holding a.txt and sub\b.txt yields the entries "/", "a.txt", "sub/" and "sub/b.txt".
			zip(zipout, new File(sourcepath), "");
		} finally {
			zipout.close();
		}
	}
	/**
	 * Writes f under the entry name base and recurses into directories; base is the relative path
	 * built by the caller, and each directory gets its own entry ending in "/".
	 */
	public static void zip(ZipOutputStream out, File f, String base) throws Exception {
		if (f.isDirectory()) {
			File[] fl = f.listFiles();
			String osName = System.getProperty( "os.name" );
			if (osName.startsWith("Windows")) {
				out.putNextEntry(new ZipEntry(base + "/"));
				// An empty base stays empty so that top-level children get no leading slash;
				// otherwise a slash separates the directory from its children.
				base = base.length() == 0 ? "" : base + "/";
			} else {
				out.putNextEntry(new ZipEntry(base + "/"));
				base = base.length() == 0 ? "" : base + "/";
			}
			for (int i = 0; i < fl.length; i++) {
				zip(out, fl[i], base + fl[i].getName());
			}
		} else {
			out.putNextEntry(new ZipEntry(base));
			FileInputStream in = new FileInputStream(f);
			try {
				int b;
				// Copies one byte at a time into the current entry; the input file is closed even
				// if writing fails.
				while ((b = in.read()) != -1) {
					out.write(b);
				}
			} finally {
				in.close();
			}
		}
	}
	
	/**
	 * 新建文件夹
	 */
	public static File makeDir(String fileName){
		 File file = null;
	 	try {
			// mkdir creates only the last path element, so nothing is created when a parent is
			// missing; the File is returned either way and is null only if construction threw, for
			// example on a null name.
			file=new File(fileName);	
			if(!file.exists()){
				file.mkdir();
		 	}
			file.exists();	 			
	 	}catch(Exception e){
	 		 System.out.println("error");
	 	}
		return file;
	}
	
	/**
	  * 删除文件夹
	  */
	public static void removeFile(File f){
		// Children are removed depth-first because a directory must be empty before delete can
		// remove it; listFiles can return null, which is checked here.
		if (f.isDirectory()) {
			File[] fl = f.listFiles();
			if(null != fl && fl.length != 0){
				for (int i = 0; i < fl.length; i++) {
					removeFile(fl[i]);
					fl[i].delete();
				}
			}
		}
		// Runs for files and directories alike, and a failed delete is not reported.
		f.delete();
	}
}
