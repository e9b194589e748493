/*
 * Packs a file or a directory tree into a zip archive and unpacks an archive into a directory,
 * using the Apache Ant zip classes with GBK entry-name encoding. The public zip overloads open the
 * output stream and close it after the private recursive zip has walked the tree. That walk writes
 * a directory entry for each folder and copies each file's bytes in 1024-byte chunks. unzip goes
 * through the archive entries, creating directories and copying file contents, and resolveEntry
 * checks each entry path against the output directory first. Every instance method is
 * synchronized, and a shared instance is available from getInstance.
 */
package com.meltavan.a3.ftc.tax.convertxml.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

public class CompressFile {
	private static CompressFile instance = new CompressFile();
	private static final int BUFFEREDSIZE = 1024; //缓冲区大小
	 
	CompressFile() {}
	
	public static CompressFile getInstance() {
		return instance;
	}
	
	/**
	 * 压缩源路径
	 */
	public synchronized void zip(String path, String zipTo) throws IOException {
		this.zip(new File(path), zipTo);
	}
	
	/**
	 * 压缩源文件或目录
	 */
	public synchronized void zip(File source, String zipTo) throws IOException {
		// The stream is opened before the try block, so the finally block closes it even when the
		// recursive walk throws.
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipTo));
		try {
			this.zip(source, zos, "");
		} catch (IOException ex) {
			throw ex;
		} finally {
			zos.close();
		}
	}
	
	/**
	 * path is the entry name relative to the archive root and is empty on the first call; the
	 * compression level and encoding are set again on each recursive call.
	 */
	private synchronized void zip(File source, ZipOutputStream zos, String path) throws IOException {
		//设置压缩级别
		zos.setLevel(9);
		zos.setEncoding("GBK");
		
		//如果是目录,就把它直接创建为一个压缩节点项
		if (source.isDirectory()) {
			File[] files = source.listFiles();
			// The top directory's own name is left out of the archive. Zipping folder "d" writes
			// an entry "/" and then children such as "x.xml", while subfolder "sub" gives "sub/"
			// and "sub/y.xml".
			zos.putNextEntry(new ZipEntry(path + "/"));
			path = (path.length() == 0) ? "" : path + "/";
			for (int i = 0; i < files.length; i++) {
				this.zip(files[i], zos, path + files[i].getName());
			}
		} 
		//如果当前是文件
		else {
			//为zip创建节点项
			if(path.length() > 0) {
				zos.putNextEntry(new ZipEntry(path));
			} else {
				zos.putNextEntry(new ZipEntry(source.getName()));
			}
			InputStream is = new FileInputStream(source);
			try {
				byte[] buf = new byte[BUFFEREDSIZE];
				int len = 0; 
				while ((len = is.read(buf)) != -1) {
					zos.write(buf, 0, len);
				}
			} catch (IOException ex) {
				throw ex;
			} finally {
				is.close();
			}
		}
	}
	
	
	/**
	 * 解压函数
	 */
	@SuppressWarnings("unchecked")
	public synchronized void unzip(String zipPath, String outputPath) throws IOException {
		File filePath = new File(outputPath);
		if (!filePath.exists()) {
			filePath.mkdirs();
		}
		ZipFile zf = new ZipFile(zipPath, "GBK");
		try {
			Enumeration e = zf.getEntries();
			ZipEntry target = null;
			while (e.hasMoreElements()) {
				target = (ZipEntry)e.nextElement();
				if (target.isDirectory()) {
					String f = target.getName();
					// Directory entry names end in "/", which is cut off here, so "sub/" becomes
					// "sub".
					f = f.substring(0, f.length()-1);
					File dir = resolveEntry(filePath, f);
					dir.mkdirs();
				} else {
					// The name goes through resolveEntry before anything is created on disk.
					File f = resolveEntry(filePath, target.getName());
					// The parent directory is created here, since an archive may hold no
					// directory entries.
					f.getParentFile().mkdirs();
					f.createNewFile();
					InputStream in = zf.getInputStream(target); 
					FileOutputStream out = new FileOutputStream(f); 
					try {
						byte[] by = new byte[BUFFEREDSIZE];
						int c;
						while ((c = in.read(by)) != -1) {
							out.write(by, 0, c);
						}
					} catch (IOException ex) {
						throw ex;
					} finally {
						out.close();
						in.close();
					}
				}
			}
		} finally {
			zf.close();
		}
	}
	
	/**
	 * 解析压缩节点在输出目录下的文件, 节点不能位于输出目录之外
	 */
	private static File resolveEntry(File base, String name) throws IOException {
		// The candidate file is returned as built; the canonical forms are used only for the
		// check.
		File f = new File(base.getPath() + File.separator + name);
		String basePath = new File(base.getPath() + File.separator).getCanonicalPath();
		// The trailing separator stops a sibling such as "out2" from passing as being inside
		// "out".
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		String targetPath = f.getCanonicalPath();
		// For example, with base "out" and entry "../x", the canonical target lies outside "out",
		// so an IOException is thrown and nothing is written for that entry.
		if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
			throw new IOException("压缩节点路径不在输出目录内: " + name);
		}
		return f;
	}
	
	public static void main(String[] args) {
		CompressFile cf = new CompressFile();
		try {
			cf.zip("d:/银行日记账.xml", "d:/1.zip");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
