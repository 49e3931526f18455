/*
 * Serves an HTML page that shows the controller's state, a form for the location and measuring
 * condition, and the 20 newest rows of collected data. GET only renders the page, while POST first
 * applies the form to the controller and then renders with a message. The condition choices and
 * the data table come from the JNDI data source jdbc/radidas. If the lookup or a query fails, the
 * state section still appears and a notice replaces the rest. Text that comes from the
 * controller's strings or from database columns goes through esc before it reaches the HTML.
 */
package com.fc2.pow2p.pgnet.embed;

import com.fc2.pow2p.pgnet.PGAlertInfo;
import com.fc2.pow2p.pgnet.PGNetController;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

/**
 * メインページ(/index.htm).<br>
 * 状態の表示、観測位置と測定条件の設定、最新の収集データの一覧を行う.
 */
public class MainPageServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/** 起動時にWebコンテンツのバージョンを通知する */
	@Override
	public void init() {
		// Runs once when the container loads the servlet, and passes the version values to the
		// controller as they stand.
		PGNetController.getInstance().setSystemVersion("0.9.9.0", 90900, 90900);
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		render(resp, null);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// This must come before the first getParameter call, or the request body would be decoded
		// with the container's default charset.
		req.setCharacterEncoding("UTF-8");
		PGNetController c = PGNetController.getInstance();
		// Stays as is unless parsing fails.
		String message = "設定しました。";
		try {
			// A submit button's name is sent only when that button is clicked, so this branch runs
			// only for the clear button, and x and y are then ignored.
			if (req.getParameter("clear") != null) {
				c.clearLocation();
			} else {
				// A missing field gives null from getParameter and so a NullPointerException;
				// non-numeric text gives NumberFormatException; both are caught below.
				long x = Long.parseLong(req.getParameter("x").trim());
				long y = Long.parseLong(req.getParameter("y").trim());
				c.setLocation(x, y, req.getParameter("location"));
			}
			// The condition is applied in both branches but after them, so a bad x or y skips it,
			// while a cleared location stays cleared even if the condition then fails to parse.
			c.setCondition(Integer.parseInt(req.getParameter("condition")));
		} catch (NumberFormatException | NullPointerException e) {
			message = "x、y と測定条件は数値で指定してください。";
		}
		render(resp, message);
	}

	private void render(HttpServletResponse resp, String message) throws IOException {
		PGNetController c = PGNetController.getInstance();
		resp.setContentType("text/html; charset=UTF-8");
		PrintWriter out = resp.getWriter();
		// The status table is written before any database access, so it appears even when the data
		// source is unavailable.
		out.print("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>線量モニター</title></head><body><h1>線量モニター</h1>");
		if (message != null) {
			out.print("<p class=\"message\">" + esc(message) + "</p>");
		}
		PGNetController.LocationInfo li = c.getLocation();
		String name = c.getScreenName();
		out.print("<h2>状態</h2><table>"
				+ "<tr><th>ユーザー</th><td>" + esc(name == null ? "未ログオン" : name) + "</td></tr>"
				+ "<tr><th>状態</th><td>" + c.getServerStatusCode() + "</td></tr>"
				+ "<tr><th>場所</th><td>" + (li == null ? "未設定" : esc(li.getLocation()) + " (x=" + li.getX() + ", y=" + li.getY() + ")") + "</td></tr>"
				+ "<tr><th>測定条件</th><td>" + esc(c.getConditionName()) + "</td></tr></table>");

		// The lookup happens on every request, and try-with-resources closes the statement and the
		// connection on every path.
		try (Connection con = ((DataSource) new InitialContext().lookup("jdbc/radidas")).getConnection();
				Statement st = con.createStatement()) {
			// The fields are filled from the current location, or left empty when none is set.
			out.print("<h2>設定</h2><form method=\"post\" action=\"/index.htm\">"
					+ "場所 <input name=\"location\" value=\"" + (li == null ? "" : esc(li.getLocation())) + "\"> "
					+ "x <input name=\"x\" value=\"" + (li == null ? "" : li.getX()) + "\"> "
					+ "y <input name=\"y\" value=\"" + (li == null ? "" : li.getY()) + "\"> "
					+ "測定条件 <select name=\"condition\">");
			try (ResultSet rs = st.executeQuery("SELECT env_code, description FROM ENV_CODE ORDER BY env_code")) {
				while (rs.next()) {
					int code = rs.getInt(1);
					// An option is marked selected when its code equals the controller's current
					// condition; the condition is read again for each row.
					out.print("<option value=\"" + code + "\"" + (code == c.getCondition() ? " selected" : "") + ">"
							+ esc(rs.getString(2)) + "</option>");
				}
			}
			out.print("</select> <input type=\"submit\" value=\"設定\"> <input type=\"submit\" name=\"clear\" value=\"場所を消去\"></form>");

			out.print("<h2>最新の収集データ</h2><table border=\"1\"><tr><th>時刻</th><th>ユーザー</th><th>場所</th>"
					+ "<th>線量率</th><th>6回平均</th><th>48回平均</th><th>基準値</th><th>警報</th></tr>");
			// The LEFT JOIN keeps readings that have no location entry; their null location prints
			// as empty through esc.
			try (ResultSet rs = st.executeQuery("SELECT a.timestamp, a.screen_name, l.location, a.dose_rate, a.ra6_rate,"
					+ " a.ra48_rate, a.base_rate, a.alert_flag FROM ALL_DATA a LEFT JOIN LOCATION_INDEX l"
					+ " ON a.x = l.x AND a.y = l.y ORDER BY a.timestamp DESC FETCH FIRST 20 ROWS ONLY")) {
				while (rs.next()) {
					out.print("<tr>");
					// The first seven columns print as strings, and the eighth, the alert flag, is
					// shown as its short category name.
					for (int i = 1; i <= 7; i++) {
						out.print("<td>" + esc(rs.getString(i)) + "</td>");
					}
					out.print("<td>" + esc(PGAlertInfo.getCategoryShortName(rs.getInt(8))) + "</td></tr>");
				}
			}
			out.print("</table>");
		} catch (NamingException | SQLException e) {
			out.print("<p>データベースを利用できません。</p>");
		}
		out.print("</body></html>");
	}

	/**
	 * The & is replaced first so that the entities added afterwards are not escaped again; for
	 * example, <a&b> becomes &lt;a&amp;b&gt;, and null becomes an empty string.
	 */
	private static String esc(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
