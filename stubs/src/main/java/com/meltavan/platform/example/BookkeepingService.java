// Stand-in for an outside service: the bookkeeping web service (txInvoiceService.ws, statementWebService.ws) that the upload plug-ins call through XFire, on loopback.
package com.meltavan.platform.example;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A SOAP 1.1 service on 127.0.0.1 with the two services of IImportInvoiceFromA3WS and
 * IImportStatementFromA3WS under one base URL (the setting A3_FTC_Tax_A6URL):
 * BASE/txInvoiceService.ws and BASE/statementWebService.ws. Each takes
 * test(s), answered "ok: s", and importFromA3(xml, accountInfo): it reads the upload
 * (&lt;Info product_num='A3'&gt;&lt;table name='T'&gt;&lt;entries&gt;&lt;entry&gt;key:value;...&lt;/entry&gt;...),
 * keeps its entries (getReceived) and answers with what it received, counted per table. An upload
 * it cannot read, or one without account info, gets a SOAP fault.
 * <p>
 * Start: java -cp CLASSPATH com.meltavan.platform.example.BookkeepingService [PORT] (default 8765);
 * it prints its base URL and runs until stopped.
 */
public class BookkeepingService {

	/** One upload received: the service, the account info and the entries of each table. */
	public static class Upload {
		public final String service;
		public final String account;
		public final Map<String, List<Map<String, String>>> tables = new LinkedHashMap<String, List<Map<String, String>>>();

		Upload(String service, String account) {
			this.service = service;
			this.account = account;
		}
	}

	private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";

	private final HttpServer server;
	// main's service prints a line for each call
	private boolean verbose;
	private final List<Upload> received = Collections.synchronizedList(new ArrayList<Upload>());

	private BookkeepingService(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	/** Starts the service on the port (0: a free one). */
	public static BookkeepingService start(int port) throws IOException {
		BookkeepingService s = new BookkeepingService(port);
		s.server.start();
		return s;
	}

	/** The base URL, the value of the setting A3_FTC_Tax_A6URL. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/acc";
	}

	/** The uploads received so far, in order. */
	public List<Upload> getReceived() {
		return received;
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		BookkeepingService s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		s.verbose = true;
		System.out.println("bookkeeping service at " + s.getUrl() + " (set A3_FTC_Tax_A6URL to it)");
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String service = path.endsWith("/txInvoiceService.ws") ? "txInvoiceService.ws"
					: path.endsWith("/statementWebService.ws") ? "statementWebService.ws" : null;
			if (service == null || !"POST".equals(ex.getRequestMethod())) {
				reply(ex, service == null ? 404 : 405, "text/plain", service == null ? "no such service" : "POST a SOAP request");
				return;
			}
			byte[] body = ex.getRequestBody().readAllBytes();
			Element op;
			try {
				op = operation(body);
			} catch (Exception e) {
				reply(ex, 500, "text/xml; charset=UTF-8", fault("Client", "not a SOAP request: " + e.getMessage()));
				return;
			}
			List<String> in = new ArrayList<String>();
			for (Node n = op.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					in.add(n.getTextContent());
				}
			}
			String out;
			if ("test".equals(op.getLocalName()) && in.size() == 1) {
				out = "ok: " + in.get(0);
			} else if ("importFromA3".equals(op.getLocalName()) && in.size() == 2) {
				try {
					out = importFromA3(service, in.get(0), in.get(1));
				} catch (Exception e) {
					reply(ex, 500, "text/xml; charset=UTF-8", fault("Client", e.getMessage()));
					return;
				}
			} else {
				reply(ex, 500, "text/xml; charset=UTF-8", fault("Client", "no operation " + op.getLocalName() + " with " + in.size() + " parameters"));
				return;
			}
			if (verbose) {
				System.out.println(service + " " + op.getLocalName() + ": " + out);
			}
			String ns = op.getNamespaceURI() == null ? "" : op.getNamespaceURI();
			reply(ex, 200, "text/xml; charset=UTF-8", "<soap:Envelope xmlns:soap=\"" + SOAP + "\"><soap:Body><ns1:" + op.getLocalName()
					+ "Response xmlns:ns1=\"" + escape(ns) + "\"><ns1:out>" + escape(out) + "</ns1:out></ns1:" + op.getLocalName()
					+ "Response></soap:Body></soap:Envelope>");
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply(ex, 500, "text/xml; charset=UTF-8", fault("Server", String.valueOf(e)));
		} finally {
			ex.close();
		}
	}

	// The operation element: the first element in the envelope's body.
	private static Element operation(byte[] body) throws Exception {
		Element body2 = child(parse(body).getDocumentElement(), "Body");
		Element op = body2 == null ? null : child(body2, null);
		if (op == null) {
			throw new IllegalArgumentException("no operation in the body");
		}
		return op;
	}

	// Reads the upload, keeps its entries and tells what came, per table.
	private String importFromA3(String service, String xml, String account) throws Exception {
		if (account == null || account.trim().isEmpty()) {
			throw new IllegalArgumentException("no account info");
		}
		Element info = parse(xml.getBytes(StandardCharsets.UTF_8)).getDocumentElement();
		if (!"Info".equals(info.getNodeName())) {
			throw new IllegalArgumentException("the upload is not an Info document");
		}
		Upload up = new Upload(service, account);
		for (Node t = info.getFirstChild(); t != null; t = t.getNextSibling()) {
			if (!(t instanceof Element) || !"table".equals(t.getNodeName())) {
				continue;
			}
			List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
			Element entries = child((Element) t, "entries");
			for (Node e = entries == null ? null : entries.getFirstChild(); e != null; e = e.getNextSibling()) {
				if (e instanceof Element && "entry".equals(e.getNodeName())) {
					Map<String, String> row = new LinkedHashMap<String, String>();
					for (String pair : e.getTextContent().split(";")) {
						int c = pair.indexOf(':');
						if (c > 0) {
							row.put(pair.substring(0, c), pair.substring(c + 1));
						}
					}
					rows.add(row);
				}
			}
			String name = ((Element) t).getAttribute("name");
			List<Map<String, String>> kept = up.tables.get(name);
			if (kept == null) {
				up.tables.put(name, rows);
			} else {
				kept.addAll(rows);
			}
		}
		if (up.tables.isEmpty()) {
			throw new IllegalArgumentException("the upload has no table");
		}
		received.add(up);
		List<String> counts = new ArrayList<String>();
		for (Map.Entry<String, List<Map<String, String>>> e : up.tables.entrySet()) {
			counts.add(e.getKey() + " " + e.getValue().size());
		}
		return "received entries: " + String.join(", ", counts);
	}

	private static Document parse(byte[] xml) throws Exception {
		// the JDK's parser (an older one on the classpath lacks setFeature)
		DocumentBuilderFactory f = DocumentBuilderFactory.newDefaultInstance();
		f.setNamespaceAware(true);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	// The first child element with that local name (any, when null).
	private static Element child(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String fault(String code, String message) {
		return "<soap:Envelope xmlns:soap=\"" + SOAP + "\"><soap:Body><soap:Fault><faultcode>soap:" + code
				+ "</faultcode><faultstring>" + escape(message) + "</faultstring></soap:Fault></soap:Body></soap:Envelope>";
	}

	private static void reply(HttpExchange ex, int status, String type, String text) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}

	private static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
