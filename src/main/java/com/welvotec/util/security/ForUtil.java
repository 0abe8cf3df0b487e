/*
 * Static helpers used by web pages and actions: random numbers, printing values and HTML-escaped
 * request parameters to a JSP writer, factories for file and buffered streams, Excel download
 * headers, writing text to the current Struts response, and reading the next value of a database
 * sequence. The methods keep no state of their own. The response-writing path gets its response
 * from ServletActionContext, so write only works on a thread that is handling a Struts action.
 */
package com.welvotec.util.security;

import com.welvotec.util.hibernate.IPersistenceManager;
import com.primeton.utils.Condb;
import com.primeton.utils.ResultSet;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Random;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts2.ServletActionContext;
import org.hibernate.Session;

public class ForUtil {
	
	/**
	 * Math.random gives a value in the range [0.0, 1.0).
	 */
	public static double rRandom(){
		return Math.random();
	}
	
	/**
	 * Creates a new Random on every call; bound must be positive or nextInt throws
	 * IllegalArgumentException.
	 */
	public static int rNextInt(int bound){
		Random r= new Random();
		return r.nextInt(bound);
	}
	
	/**
	 * With no bound, any int can come back, negatives included.
	 */
	public static int rNextInt(){
		Random r= new Random();
		return r.nextInt();
	}

	public static void outStr(Object str) {
		System.out.println(str);
	}

	public static void outObjLn(JspWriter out, Object str) throws Exception {
		outObj(out, str, true);
	}

	public static void outObj(JspWriter out, Object str) throws Exception {
		outObj(out, str, false);
	}

	/**
	 * A null value is swapped for an empty string so the page shows nothing instead of the text
	 * "null". The isLin flag picks between println and print.
	 */
	public static void outObj(JspWriter out, Object str, boolean isLin)
			throws Exception {
		if (str == null)
			str = "";
		if (isLin) {
			out.println(str);
		} else {
			out.print(str);
		}
	}

	/**
	 * A missing parameter prints as empty. HTML escaping makes the browser show the request text
	 * as text, so "<b>" is written as "&lt;b&gt;".
	 */
	public static void outPm(JspWriter out, HttpServletRequest request,
			String param, boolean isLn) throws IOException {
		String value = request.getParameter(param);
		if (value == null)
			value = "";
		value = StringEscapeUtils.escapeHtml(value);
		if (isLn) {
			out.println(value);
		} else {
			out.print(value);
		}
	}

	public static void outPm(JspWriter out, HttpServletRequest request,
			String param) throws IOException {
		outPm(out, request, param, false);
	}

	public static void outPmLn(JspWriter out, HttpServletRequest request,
			String param) throws IOException {
		outPm(out, request, param, true);
	}

	public static File createFile(String filePath) {
		return new File(filePath);
	}

	public static FileInputStream createFileInputStream(String filePath)
			throws FileNotFoundException {
		return new FileInputStream(filePath);
	}

	public static FileInputStream createFileInputStream(File file)
			throws FileNotFoundException {
		return new FileInputStream(file);
	}

	public static FileInputStream createInputStream(String filePath)
			throws FileNotFoundException {
		return new FileInputStream(filePath);
	}

	public static FileInputStream createInputStream(File file)
			throws FileNotFoundException {
		return new FileInputStream(file);
	}

	/**
	 * Closing the returned buffer also closes the zip stream it wraps.
	 */
	public static BufferedOutputStream createBufferedOutputStream(
			ZipOutputStream zipOut) throws FileNotFoundException {
		return new BufferedOutputStream(zipOut);
	}

	public static FileOutputStream createFileOutputStream(String filePath)
			throws FileNotFoundException {
		return new FileOutputStream(filePath);
	}

	public static FileOutputStream createFileOutputStream(File file)
			throws FileNotFoundException {
		return new FileOutputStream(file);
	}

	/**
	 * Only sets the headers, so the caller must still write the body. URLEncoder turns a space
	 * into "+", so "a b.xls" is sent as filename="a+b.xls".
	 */
	public static void downloadXls(HttpServletResponse response, String fileName)
			throws UnsupportedEncodingException {
		response.setContentType("application/vnd.ms-excel");
		response.setHeader(
				"Content-disposition",
				new StringBuilder("attachment;filename=\"")
						.append(URLEncoder.encode(fileName, "UTF-8"))
						.append("\"").toString());
	}

	private static HttpServletResponse getResponse() {
		return ServletActionContext.getResponse();
	}

	/**
	 * The content type is set before getWriter so that the UTF-8 charset applies to the writer.
	 */
	private static PrintWriter getResponseWriter() throws IOException {
		HttpServletResponse response = getResponse();
		response.setContentType("text/html;charset=UTF-8");
		return response.getWriter();
	}

	/**
	 * Null, empty or whitespace-only text returns without touching the response. Errors are
	 * printed and not rethrown. The writer is flushed and closed in every case, which ends the
	 * response body.
	 */
	public static void write(String result) {
		if (StringUtils.isBlank(result)) {
			return;
		}
		PrintWriter pwr = null;
		try {
			pwr = getResponseWriter();
			pwr.write(result);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (pwr != null) {
				pwr.flush();
				pwr.close();
			}
		}
	}

	public static Session CSession(IPersistenceManager ipm) {
		return ipm.getHSession();
	}

	/**
	 * The SQL is built from seqName, so "S_USER" becomes "SELECT S_USER.NEXTVAL FROM DUAL". If no
	 * row comes back, the result is -1. Exceptions are rethrown, and the connection is closed on
	 * every path.
	 */
	public static long getPrimaryKey(String seqName) throws Exception {
		Condb condb = new Condb();
		try {
			String sql = new StringBuilder("SELECT ").append(seqName).append(
					".NEXTVAL FROM DUAL").toString();
			ResultSet rs = condb.executeQuery(sql);
			if (rs.next()) {
				return rs.getLong(0);
			}
			return -1;
		} catch (Exception e) {
			throw e;
		} finally {
			condb.close();
		}
	}
}
