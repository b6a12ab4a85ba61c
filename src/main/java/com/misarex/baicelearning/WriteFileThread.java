/*
 * Writes a string to a file as UTF-8 on its own thread, replacing any existing contents and first
 * creating missing parent directories; I/O errors are only printed.
 */
package com.misarex.baicelearning;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 在后台线程把文本按 UTF-8 写入文件（覆盖原内容），用于缓存服务器返回的数据
 */
public class WriteFileThread extends Thread {

	private String content;
	private String path;

	public WriteFileThread(String content, String path) {
		this.content = content;
		this.path = path;
	}

	@Override
	public void run() {
		OutputStream out = null;
		try {
			File file = new File(path);
			File parent = file.getParentFile();
			// getParentFile is null for a bare file name, which then resolves against the working
			// directory.
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			out = new FileOutputStream(file);
			out.write(content.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closing in finally releases the stream even when write throws.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
