/*
 * Tests the ForUtil helpers: the random numbers, printing to System.out and to JSP writers, HTML
 * escaping of request parameters, file and stream factories, spreadsheet download headers, text
 * written to the Struts response, the Hibernate session hand-off and primary keys drawn from a
 * database sequence. The key test points the condb system properties at an in-memory H2 database
 * before it asks for keys.
 */
package com.welvotec.util.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.struts2.ServletActionContext;
import org.hibernate.Session;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockJspWriter;

import com.opensymphony.xwork2.ActionContext;

public class ForUtilTest {

	/**
	 * Gives each test a fresh directory that is deleted afterwards, so the file tests leave
	 * nothing behind.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Expected strings use the platform separator, so the line-ending checks hold on any operating
	 * system.
	 */
	private static final String LN = System.lineSeparator();

	@Test
	public void randomNumbersStayInRange() {
		double d = ForUtil.rRandom();
		assertTrue(d >= 0 && d < 1);
		for (int k = 0; k < 100; k++) {
			int n = ForUtil.rNextInt(3);
			assertTrue(n >= 0 && n < 3);
		}
		ForUtil.rNextInt();
		// A bound of zero must raise IllegalArgumentException, the same rule
		// java.util.Random.nextInt applies to a bound that is not positive.
		try {
			ForUtil.rNextInt(0);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void outStrPrintsOneLine() {
		// System.out is swapped for a buffer and restored in finally, so a failure cannot leave
		// later tests printing into the buffer.
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			ForUtil.outStr(42);
		} finally {
			System.setOut(old);
		}
		assertEquals("42" + LN, buf.toString());
	}

	@Test
	public void outObjWritesValueAndNullAsEmpty() throws Exception {
		StringWriter sw = new StringWriter();
		MockJspWriter out = new MockJspWriter(sw);
		ForUtil.outObj(out, "a");
		ForUtil.outObj(out, null);
		ForUtil.outObjLn(out, 7);
		ForUtil.outObjLn(out, null);
		// Flushes before the StringWriter is read, so any buffered output reaches it.
		out.flush();
		// Trace: "a", nothing for null, "7" plus a separator, then only a separator for null.
		assertEquals("a7" + LN + LN, sw.toString());
	}

	@Test
	public void outPmEscapesParameterAndSkipsMissingOne() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setParameter("p", "<b>&\"x\"");
		StringWriter sw = new StringWriter();
		MockJspWriter out = new MockJspWriter(sw);
		ForUtil.outPm(out, request, "p");
		ForUtil.outPm(out, request, "missing");
		ForUtil.outPmLn(out, request, "p");
		ForUtil.outPmLn(out, request, "missing");
		out.flush();
		// Each of <, >, & and " becomes its entity. The missing parameter writes nothing, and its
		// Ln variant writes only the separator.
		String esc = "&lt;b&gt;&amp;&quot;x&quot;";
		assertEquals(esc + esc + LN + LN, sw.toString());
	}

	@Test
	public void filesAndStreamsRoundTrip() throws Exception {
		// Concatenating the File with a string yields a path string, which covers the String
		// overload of createFile.
		File f = ForUtil.createFile(tmp.getRoot() + "/a.bin");
		try (FileOutputStream o = ForUtil.createFileOutputStream(f.getPath())) {
			o.write(new byte[] { 1, 2 });
		}
		assertArrayEquals(new byte[] { 1, 2 }, readAll(ForUtil.createFileInputStream(f)));
		assertArrayEquals(new byte[] { 1, 2 }, readAll(ForUtil.createInputStream(f.getPath())));
		File g = new File(tmp.getRoot(), "b.bin");
		try (FileOutputStream o = ForUtil.createFileOutputStream(g)) {
			o.write(3);
		}
		assertArrayEquals(new byte[] { 3 }, readAll(ForUtil.createFileInputStream(g.getPath())));
		assertArrayEquals(new byte[] { 3 }, readAll(ForUtil.createInputStream(g)));

		File zip = new File(tmp.getRoot(), "c.zip");
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
			zos.putNextEntry(new ZipEntry("e.txt"));
			// The buffered wrapper is flushed but not closed, because closing it would close the
			// zip stream before closeEntry.
			BufferedOutputStream bos = ForUtil.createBufferedOutputStream(zos);
			bos.write("zipped".getBytes("UTF-8"));
			bos.flush();
			zos.closeEntry();
		}
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zip))) {
			assertEquals("e.txt", zis.getNextEntry().getName());
			assertEquals("zipped", new String(readAll(zis), "UTF-8"));
		}
		try {
			ForUtil.createInputStream(new File(tmp.getRoot(), "none"));
			fail();
		} catch (FileNotFoundException expected) {
		}
	}

	@Test
	public void downloadXlsSetsHeaders() throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		// The expected header holds the file name form-encoded as UTF-8: each of the two non-ASCII
		// characters becomes three percent-encoded bytes, the space becomes +, and the name is
		// quoted.
		ForUtil.downloadXls(response, "报表 1.xls");
		assertEquals("application/vnd.ms-excel", response.getContentType());
		assertEquals("attachment;filename=\"%E6%8A%A5%E8%A1%A8+1.xls\"",
				response.getHeader("Content-disposition"));
	}

	@Test
	public void writeSendsTextToStrutsResponse() throws Exception {
		// Binds a fresh ActionContext to the thread so ServletActionContext has somewhere to keep
		// the response. It is cleared in finally so that later tests on this thread do not see it.
		ActionContext.of(new HashMap<>()).bind();
		try {
			MockHttpServletResponse response = new MockHttpServletResponse();
			ServletActionContext.setResponse(response);
			// Text that is only whitespace leaves both the body and the content type untouched.
			ForUtil.write("  ");
			assertEquals("", response.getContentAsString());
			assertEquals(null, response.getContentType());
			ForUtil.write("ü");
			assertEquals("text/html;charset=UTF-8", response.getContentType());
			assertEquals("ü", response.getContentAsString());
		} finally {
			ActionContext.clear();
		}
	}

	@Test
	public void cSessionHandsOnManagersSession() {
		// A proxy that returns null for every call is enough here, because the test checks only
		// identity.
		Session session = (Session) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { Session.class }, (p, m, a) -> null);
		// The lambda implements getHSession, the single method of IPersistenceManager.
		assertSame(session, ForUtil.CSession(() -> session));
	}

	@Test
	public void getPrimaryKeyTakesNextSequenceValue() throws Exception {
		// With DB_CLOSE_DELAY=-1 the in-memory database outlives this connection, so the
		// connection that ForUtil opens later still sees the sequence.
		String url = "jdbc:h2:mem:keys;MODE=Oracle;DB_CLOSE_DELAY=-1";
		System.setProperty("condb.url", url);
		System.setProperty("condb.user", "sa");
		System.setProperty("condb.password", "");
		try (Connection c = DriverManager.getConnection(url, "sa", "")) {
			// Starting at 41 makes the two calls below return 41 and then 42.
			c.createStatement().execute("CREATE SEQUENCE SEQ_T START WITH 41");
		}
		assertEquals(41, ForUtil.getPrimaryKey("SEQ_T"));
		assertEquals(42, ForUtil.getPrimaryKey("SEQ_T"));
		try {
			ForUtil.getPrimaryKey("SEQ_NONE");
			fail();
		} catch (java.sql.SQLException expected) {
		}
	}

	/**
	 * Reads one byte at a time until read returns -1, and closes the stream it is given.
	 */
	private static byte[] readAll(InputStream in) throws Exception {
		try (InputStream i = in) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			int c;
			while ((c = i.read()) >= 0) {
				b.write(c);
			}
			return b.toByteArray();
		}
	}
}
