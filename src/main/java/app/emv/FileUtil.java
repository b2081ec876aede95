/*
 * Static helpers for plain text files: appending a line, checking existence, emptying a file,
 * creating a file with its parent directories, and reading all lines into a list. Failures come
 * back as return values (-1, false or null) or printed stack traces rather than thrown exceptions,
 * so callers must check results.
 */
package app.emv;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileUtil {
	private FileOutputStream outputStream = null;
	/**
	 * 在文件末追加数据
	 * 
	 * @param data
	 *            数据内容
	 * @param dirPath
	 *            文件路径
	 * @return 0 写入完成 -1 文件未找到或写入失败
	 */
	public static int appendLine(String data, String dirPath) {

		FileWriter fileWriter = null;
		try {
			// 获取写对象,true表示以追加的方式写数据
			fileWriter = new FileWriter(dirPath, true);
			// Each call adds CRLF after data, so one call writes one line.
			fileWriter.write(data + "\r\n");
			fileWriter.flush();
		} catch (FileNotFoundException e) {
			// A path that cannot be opened returns -1 without printing a trace.
			return -1;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		} finally {
			// 最后关闭
			if (fileWriter != null) {
				try {
					fileWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return 0;
	}

	public static boolean fileExists(String dirPath) {
		File file = new File(dirPath);
		if (file.exists()) {
			return true;
		}
		return false;
	}

	/**
	 * Returns null only when the file cannot be opened; on any other read error it returns the
	 * lines read so far.
	 */
	private ArrayList<String> readLines(String filename) {
		BufferedReader reader = null;
		ArrayList<String> ret = new ArrayList<String>();
		try {
			File file = new File(filename);
			reader = new BufferedReader(new FileReader(file));
			String tempString = null;
			// read per line
			while ((tempString = reader.readLine()) != null) {
				ret.add(tempString);
			}
			reader.close();
			return ret;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		return ret;
	}

	/**
	 * Creates the file if absent, then opens it in overwrite mode and writes nothing, leaving it
	 * empty; IO errors are only printed.
	 */
	public static void truncateFile(String path) {
		File file = new File(path);
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			FileWriter fileWritter = new FileWriter(file);

			fileWritter.write("");
			fileWritter.flush();
			fileWritter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false in several cases: the file already exists, the path ends with a separator, the
	 * parent directories cannot be made, or createNewFile fails. It returns true only when a new
	 * file was made.
	 */
	public static boolean createFile(String destFileName) {
		File file = new File(destFileName);
		if (file.exists()) {
			System.out.println("" + destFileName);
			return false;
		}
		if (destFileName.endsWith(File.separator)) {
			System.out.println("" + destFileName);
			return false;
		}
		// 判断目标文件所在的目录是否存在
		if (file.getParentFile() != null && !file.getParentFile().exists()) {
			// 如果目标文件所在的目录不存在，则创建父目录
			System.out.println("");
			if (!file.getParentFile().mkdirs()) {
				System.out.println("");
				return false;
			}
		}
		// 创建目标文件
		try {
			if (file.createNewFile()) {
				System.out.println("" + destFileName);
				return true;
			} else {
				System.out.println("" + destFileName);
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("" + destFileName + "" + e.getMessage());
			return false;
		}
	}

	/**
	 * Wraps the instance method readLines, so a missing file yields null and other read errors a
	 * possibly partial list.
	 */
	public static List<String> readFileLines(String path) {
		ArrayList<String> lines;
		FileUtil fu = new FileUtil();
		lines = fu.readLines(path);
		if (null == lines) {
			return null;
		}
		return lines;
	}

}
