/*
 * Serves the app's HTTP calls from one XML document, loaded once in the constructor, and from the
 * files folder. handle records each request's name and sorted parameters, then either sends a file
 * or asks the synchronized answer method, which routes by the address's file name. Login and the
 * other open calls are answered directly; the session calls are answered only after the user is
 * found by token. What the app changes lives only in this object's maps and in the loaded
 * document, so it is gone when the server is built again.
 */
package com.soldavex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the school's API server, the ad server and the version server, none of which can
 * be had here. It answers every address the app calls from school-data.xml beside it, keeps what
 * the app changes (sessions, read and sign marks, replies, homework status, device tokens, ad
 * actions) and serves the files under files/. The app reaches it through the JVM's
 * http.proxyHost and http.proxyPort, so the addresses in the app stay as they are; it binds a
 * free port on 127.0.0.1.
 */
public class SchoolServer implements HttpHandler
{
	private static final int PAGE = 10;

	/**
	 * The addresses that need the token of a session.
	 */
	private static final List<String> SESSION_APIS = Arrays.asList("API.GetMessageList.php", "API.GetHomeworkList.php",
			"API.GetHomeworkClassList.php", "API.GetCalendarList.php", "API.GetAttendance.php", "API.GetNoCardAttendance.php",
			"API.SetMessageStatus.php", "API.SetMessageReply.php", "API.SetHomeworkStatus.php");

	private final HttpServer server;
	private final File dir;
	private final Document data;
	private final Map<String, Element> sessions = new HashMap<String, Element>();
	private final Map<String, String> homeworkStatus = new HashMap<String, String>();
	private final Map<String, String> devices = new HashMap<String, String>();
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private int lastToken;

	public SchoolServer(File dir) throws Exception
	{
		this.dir = dir;
		data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dir, "school-data.xml"));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	/**
	 * Every request so far, as its address's file name and its sorted parameters.
	 */
	public List<String> requests()
	{
		synchronized (requests)
		{
			return new ArrayList<String>(requests);
		}
	}

	public void handle(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> p = params(ex.getRequestURI().getRawQuery(), new String(read(ex.getRequestBody()), "UTF-8"));
		requests.add(name + " " + p);
		try
		{
			if (path.startsWith("/files/"))
			{
				File file = new File(dir, "files/" + name);
				if (file.isFile())
				{
					send(ex, 200, Files.readAllBytes(file.toPath()));
				} else
				{
					send(ex, 404, new byte[0]);
				}
				return;
			}
			String answer = answer(ex, name, p);
			if (answer == null)
			{
				send(ex, 404, new byte[0]);
			} else
			{
				send(ex, 200, answer.getBytes("UTF-8"));
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			send(ex, 500, new byte[0]);
		}
	}

	private synchronized String answer(HttpExchange ex, String name, Map<String, String> p) throws Exception
	{
		if (name.equals("API.Login.php"))
		{
			return login(p);
		} else if (name.equals("API.GetSchoolList.php"))
		{
			return schoolList(p);
		} else if (name.equals("API.SetDeviceInfo.php"))
		{
			return setDeviceInfo(p);
		} else if (name.equals("API.Logout.php"))
		{
			return logout(p);
		} else if (name.equals("API.GetAppVersionInfo.php"))
		{
			return version(p);
		} else if (name.equals("API.GetAdvertisement.php"))
		{
			return ads(p);
		} else if (name.equals("API.CacheAdAction.php"))
		{
			return p.containsKey("data_json") ? "success" : "fail";
		} else if (name.equals("API.GetUserIP.php"))
		{
			return ex.getRemoteAddress().getAddress().getHostAddress();
		}
		if (!SESSION_APIS.contains(name))
		{
			return null;
		}
		Element user = sessions.get(p.get("token"));
		boolean isMsg = name.startsWith("API.Set");
		Document doc = newAnswer(isMsg ? "appAPImsg" : "appAPIdata");
		Element root = doc.getDocumentElement();
		if (user == null)
		{
			// an unknown token asks the app to log in again
			add(root, "errCode", "500");
			if (isMsg)
			{
				add(root, "status", "fail");
			}
			return xml(doc);
		}
		if (name.equals("API.GetMessageList.php"))
		{
			messageList(root, user, p);
		} else if (name.equals("API.GetHomeworkList.php"))
		{
			homeworkList(root, user, p);
		} else if (name.equals("API.GetHomeworkClassList.php"))
		{
			copy(root, child(school(user), "classList"));
		} else if (name.equals("API.GetCalendarList.php"))
		{
			calendarList(root, user, p);
		} else if (name.equals("API.GetAttendance.php") || name.equals("API.GetNoCardAttendance.php"))
		{
			String kind = name.equals("API.GetAttendance.php") ? "card" : "roll";
			for (Element a : elements("attendance"))
			{
				if (a.getAttribute("for").equals(user.getAttribute("userToken")) && a.getAttribute("kind").equals(kind))
				{
					copy(root, a);
				}
			}
		} else if (name.equals("API.SetMessageStatus.php"))
		{
			add(root, "status", setMessageStatus(user, p) ? "success" : "fail");
		} else if (name.equals("API.SetMessageReply.php"))
		{
			add(root, "status", setMessageReply(user, p) ? "success" : "fail");
		} else
		{
			add(root, "status", setHomeworkStatus(user, p) ? "success" : "fail");
		}
		return xml(doc);
	}

	private String login(Map<String, String> p) throws Exception
	{
		Document doc = newAnswer("appAPIdata");
		Element root = doc.getDocumentElement();
		Element user = null;
		for (Element u : elements("user"))
		{
			if (u.getAttribute("school").equals(p.get("schCode")) && u.getAttribute("login").equals(p.get("login"))
					&& u.getAttribute("pwd").equals(p.get("pwd")))
			{
				user = u;
			}
		}
		if (user == null)
		{
			add(root, "status", "fail");
			return xml(doc);
		}
		String token = "tk" + (++lastToken);
		sessions.put(token, user);
		add(root, "status", "success");
		add(root, "userToken", user.getAttribute("userToken"));
		add(root, "token", token);
		add(root, "tokenValidity", String.valueOf(System.currentTimeMillis() / 1000 + 3600));
		copyChildren(root, user);
		Element school = school(user);
		copyChildren(root, child(school, "info"));
		Element licensed = add(root, "moduleLicensed", null);
		for (String id : user.getAttribute("modules").split(" "))
		{
			for (Element m : children(school, "module"))
			{
				if (text(m, "id").equals(id))
				{
					Element module = copy(licensed, m);
					add(module, "noOfUnread", String.valueOf(unread(user, id)));
				}
			}
		}
		return xml(doc);
	}

	private int unread(Element user, String module)
	{
		int n = 0;
		for (Element m : messages(user, module))
		{
			if (text(m, "status").equals("unread"))
			{
				n++;
			}
		}
		return n;
	}

	private String schoolList(Map<String, String> p) throws Exception
	{
		Document doc = newAnswer("appAPIdata");
		for (Element s : elements("school"))
		{
			if (s.getAttribute("district").equals(p.get("district")) && s.getAttribute("type").equals(p.get("schType")))
			{
				Element school = add(doc.getDocumentElement(), "school", null);
				add(school, "schCode", s.getAttribute("schCode"));
				add(school, "chiName", text(s, "chiName"));
				add(school, "chiAddress", text(s, "chiAddress"));
			}
		}
		return xml(doc);
	}

	private String setDeviceInfo(Map<String, String> p) throws Exception
	{
		boolean known = userByToken(p.get("userToken")) != null && p.get("deviceToken") != null;
		if (known)
		{
			devices.put(p.get("userToken"), p.get("deviceToken"));
		}
		return status(known);
	}

	/**
	 * Ends the user's sessions and forgets the device.
	 */
	private String logout(Map<String, String> p) throws Exception
	{
		Element user = userByToken(p.get("userToken"));
		if (user == null)
		{
			return status(false);
		}
		devices.remove(p.get("userToken"));
		Iterator<Element> it = sessions.values().iterator();
		while (it.hasNext())
		{
			if (it.next() == user)
			{
				it.remove();
			}
		}
		return status(true);
	}

	public synchronized String deviceToken(String userToken)
	{
		return devices.get(userToken);
	}

	private String status(boolean success) throws Exception
	{
		Document doc = newAnswer("appAPImsg");
		add(doc.getDocumentElement(), "status", success ? "success" : "fail");
		return xml(doc);
	}

	/**
	 * Answers only when the app's version is older than the one on the server.
	 */
	private String version(Map<String, String> p) throws Exception
	{
		Element version = elements("version").get(0);
		if (Integer.parseInt(p.get("curVersion")) >= Integer.parseInt(version.getAttribute("code")))
		{
			return "";
		}
		Document doc = newAnswer("appAPIdata");
		copyChildren(doc.getDocumentElement(), version);
		return xml(doc);
	}

	private String ads(Map<String, String> p)
	{
		StringBuilder sb = new StringBuilder();
		for (Element ad : elements("ad"))
		{
			String date = p.get("date");
			if (ad.getAttribute("schID").equals(p.get("schID"))
					&& Arrays.asList(ad.getAttribute("userTypes").split(" ")).contains(p.get("userType"))
					&& date.compareTo(day(ad.getAttribute("from"))) >= 0 && date.compareTo(day(ad.getAttribute("to"))) <= 0)
			{
				sb.append(sb.length() == 0 ? "[" : ",");
				sb.append(String.format("{\"advId\":\"%s\",\"imgURL\":\"%s\",\"link\":\"%s\",\"showIn\":\"%s\"}",
						ad.getAttribute("id"), ad.getAttribute("img").replace("/", "\\/"),
						ad.getAttribute("link").replace("/", "\\/"), ad.getAttribute("showIn")));
			}
		}
		return sb.length() == 0 ? "NONE" : sb.append("]").toString();
	}

	/**
	 * The newest messages of each module, limitCount (or a page of ten) from limitOffset; without
	 * a module, also the homework up to today, as messages.
	 */
	private void messageList(Element root, Element user, Map<String, String> p)
	{
		String module = p.get("module") == null ? "" : p.get("module");
		int offset = number(p.get("limitOffset"), 0);
		int count = number(p.get("limitCount"), 0);
		if (count == 0)
		{
			count = PAGE;
		}
		for (String id : user.getAttribute("modules").split(" "))
		{
			if (!module.equals("") && !module.equals(id))
			{
				continue;
			}
			List<Element> list = messages(user, id);
			if (id.equals("homework"))
			{
				list = new ArrayList<Element>();
				for (Element h : homework(user, null))
				{
					if (date(h).compareTo(day("0")) <= 0)
					{
						list.add(h);
					}
				}
			}
			sortByDate(list, false);
			if (list.isEmpty())
			{
				continue;
			}
			Element group = add(root, id, null);
			for (Element m : list.subList(Math.min(offset, list.size()), Math.min(offset + count, list.size())))
			{
				Element message = id.equals("homework") ? add(group, "message", null) : copy(group, m);
				if (id.equals("homework"))
				{
					add(message, "id", text(m, "id"));
					add(message, "subject", text(m, "subject"));
					add(message, "colorCode", text(m, "colorCode"));
					add(message, "title", text(m, "title"));
					add(message, "fileURL", text(m, "fileURL"));
				}
				add(message, "date", date(m));
			}
		}
	}

	private List<Element> messages(Element user, String module)
	{
		List<Element> list = new ArrayList<Element>();
		for (Element m : elements("message"))
		{
			if (m.getAttribute("for").equals(user.getAttribute("userToken")) && m.getAttribute("module").equals(module))
			{
				list.add(m);
			}
		}
		return list;
	}

	private Element message(Element user, String mid)
	{
		for (Element m : elements("message"))
		{
			if (m.getAttribute("for").equals(user.getAttribute("userToken")) && text(m, "id").equals(mid))
			{
				return m;
			}
		}
		return null;
	}

	private boolean setMessageStatus(Element user, Map<String, String> p)
	{
		Element m = message(user, p.get("msgid"));
		if (m == null)
		{
			return false;
		}
		if (p.containsKey("sign"))
		{
			setText(m, "sign", "N");
		} else
		{
			setText(m, "status", p.get("status"));
		}
		return true;
	}

	/**
	 * reply_json is {"mid":[{"optid":n,"remark":"text"},...]}: the options named are selected
	 * with their remarks, every other one is cleared.
	 */
	private boolean setMessageReply(Element user, Map<String, String> p)
	{
		Matcher json = Pattern.compile("\\{\"(\\d+)\":\\[(.*)\\]\\}").matcher(p.containsKey("reply_json") ? p.get("reply_json") : "");
		if (!json.matches())
		{
			return false;
		}
		Element m = message(user, json.group(1));
		if (m == null || m.getElementsByTagName("option").getLength() == 0)
		{
			return false;
		}
		Map<String, String> chosen = new HashMap<String, String>();
		Matcher option = Pattern.compile("\\{\"optid\":(\\d+),\"remark\":\"((?:[^\"\\\\]|\\\\.)*)\"\\}").matcher(json.group(2));
		while (option.find())
		{
			chosen.put(option.group(1), option.group(2).replaceAll("\\\\(.)", "$1"));
		}
		if (chosen.isEmpty())
		{
			return false;
		}
		NodeList options = m.getElementsByTagName("option");
		for (int i = 0; i < options.getLength(); i++)
		{
			Element o = (Element) options.item(i);
			String id = text(o, "optid");
			setText(o, "selected", chosen.containsKey(id) ? "Y" : "N");
			setText(o, "remark", chosen.containsKey(id) ? chosen.get(id) : "");
		}
		setText(m, "replyStatus", "replied");
		return true;
	}

	/**
	 * The homework of the user for the group (a class or group id; empty or "all" for every one).
	 */
	private List<Element> homework(Element user, String group)
	{
		List<Element> list = new ArrayList<Element>();
		for (Element h : elements("homework"))
		{
			if (Arrays.asList(h.getAttribute("for").split(" ")).contains(user.getAttribute("userToken"))
					&& (group == null || group.equals("") || group.equals("all") || group.equals(h.getAttribute("group"))))
			{
				list.add(h);
			}
		}
		return list;
	}

	private String homeworkStatus(Element user, Element h)
	{
		String status = homeworkStatus.get(user.getAttribute("userToken") + "/" + text(h, "id"));
		return status == null ? text(h, "status") : status;
	}

	/**
	 * homework_list: the homework from fromDate to toDate (today to a week on without them);
	 * non_handin_list: the homework before today that is still incomplete. Both by date.
	 */
	private void homeworkList(Element root, Element user, Map<String, String> p)
	{
		String from = p.containsKey("fromDate") ? p.get("fromDate") : day("0");
		String to = p.containsKey("toDate") ? p.get("toDate") : day("7");
		List<Element> list = homework(user, p.get("groupID"));
		sortByDate(list, true);
		List<Element> due = new ArrayList<Element>();
		List<Element> late = new ArrayList<Element>();
		for (Element h : list)
		{
			String date = date(h);
			if (date.compareTo(from) >= 0 && date.compareTo(to) <= 0)
			{
				due.add(h);
			}
			if (date.compareTo(day("0")) < 0 && homeworkStatus(user, h).equals("incomplete"))
			{
				late.add(h);
			}
		}
		homeworkByDate(root, "homework_list", user, due);
		homeworkByDate(root, "non_handin_list", user, late);
	}

	private void homeworkByDate(Element root, String tag, Element user, List<Element> list)
	{
		Element group = null;
		for (Element h : list)
		{
			if (group == null || !text(group, "date").equals(date(h)))
			{
				group = add(root, tag, null);
				add(group, "date", date(h));
			}
			Element homework = copy(group, h);
			setText(homework, "status", homeworkStatus(user, h));
		}
	}

	private boolean setHomeworkStatus(Element user, Map<String, String> p)
	{
		for (Element h : homework(user, null))
		{
			if (text(h, "id").equals(p.get("hwid")))
			{
				homeworkStatus.put(user.getAttribute("userToken") + "/" + p.get("hwid"), p.get("status"));
				return true;
			}
		}
		return false;
	}

	/**
	 * The events of the user's school, between fromDate and toDate when they are given.
	 */
	private void calendarList(Element root, Element user, Map<String, String> p)
	{
		for (Element c : elements("calendar"))
		{
			String date = date(c);
			if (c.getAttribute("school").equals(user.getAttribute("school"))
					&& (!p.containsKey("fromDate") || date.compareTo(p.get("fromDate")) >= 0)
					&& (!p.containsKey("toDate") || date.compareTo(p.get("toDate")) <= 0))
			{
				add(copy(root, c), "date", date);
			}
		}
	}

	private Element school(Element user)
	{
		for (Element s : elements("school"))
		{
			if (s.getAttribute("schCode").equals(user.getAttribute("school")))
			{
				return s;
			}
		}
		return null;
	}

	private Element userByToken(String userToken)
	{
		for (Element u : elements("user"))
		{
			if (u.getAttribute("userToken").equals(userToken))
			{
				return u;
			}
		}
		return null;
	}

	/**
	 * The date of an item: its day offset from today, and its time when it has one.
	 */
	private static String date(Element item)
	{
		String time = item.getAttribute("time");
		return day(item.getAttribute("day")) + (time.equals("") ? "" : " " + time);
	}

	private static String day(String offset)
	{
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, Integer.parseInt(offset));
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	private static void sortByDate(List<Element> list, final boolean ascending)
	{
		Collections.sort(list, new Comparator<Element>()
		{
			public int compare(Element a, Element b)
			{
				return ascending ? date(a).compareTo(date(b)) : date(b).compareTo(date(a));
			}
		});
	}

	private static int number(String text, int otherwise)
	{
		return text == null || text.equals("") ? otherwise : Integer.parseInt(text);
	}

	/**
	 * The query's and the body's parameters; s= holds Base64 of "a=1&b=2", any other body
	 * parameter is taken as it stands.
	 */
	private static Map<String, String> params(String query, String body)
	{
		Map<String, String> p = new TreeMap<String, String>();
		List<String> parts = new ArrayList<String>(Arrays.asList((query == null ? "" : query).split("&")));
		parts.add(body);
		for (String part : parts)
		{
			int eq = part.indexOf('=');
			if (eq < 0)
			{
				continue;
			}
			if (part.startsWith("s="))
			{
				for (String pair : new String(Base64.getDecoder().decode(part.substring(2)), java.nio.charset.StandardCharsets.UTF_8).split("&"))
				{
					int i = pair.indexOf('=');
					if (i > 0)
					{
						p.put(pair.substring(0, i), pair.substring(i + 1));
					}
				}
			} else
			{
				p.put(part.substring(0, eq), part.substring(eq + 1));
			}
		}
		return p;
	}

	private List<Element> elements(String tag)
	{
		return children(data.getDocumentElement(), tag);
	}

	private static List<Element> children(Element parent, String tag)
	{
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element && n.getNodeName().equals(tag))
			{
				list.add((Element) n);
			}
		}
		return list;
	}

	private static Element child(Element parent, String tag)
	{
		return children(parent, tag).get(0);
	}

	private static String text(Element parent, String tag)
	{
		List<Element> list = children(parent, tag);
		return list.isEmpty() ? "" : list.get(0).getTextContent();
	}

	private static void setText(Element parent, String tag, String value)
	{
		List<Element> list = children(parent, tag);
		Element e = list.isEmpty() ? add(parent, tag, null) : list.get(0);
		e.setTextContent(value);
	}

	private static Element add(Element parent, String tag, String value)
	{
		Element e = parent.getOwnerDocument().createElement(tag);
		if (value != null)
		{
			e.setTextContent(value);
		}
		parent.appendChild(e);
		return e;
	}

	private static Element copy(Element parent, Element source)
	{
		Element e = (Element) parent.getOwnerDocument().importNode(source, true);
		parent.appendChild(e);
		return e;
	}

	private static void copyChildren(Element parent, Element source)
	{
		for (Node n = source.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element)
			{
				copy(parent, (Element) n);
			}
		}
	}

	private static Document newAnswer(String root) throws Exception
	{
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		doc.appendChild(doc.createElement(root));
		return doc;
	}

	private static String xml(Document doc) throws Exception
	{
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		StringWriter out = new StringWriter();
		t.transform(new DOMSource(doc), new StreamResult(out));
		return out.toString();
	}

	private static byte[] read(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException
	{
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
