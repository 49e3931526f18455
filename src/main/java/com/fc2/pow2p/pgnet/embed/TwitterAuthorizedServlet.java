/*
 * Receives the browser request that follows Twitter authorization and hands its oauth_token and
 * oauth_verifier to the controller. It then returns a fixed page that sends the user back to the
 * monitor.
 */
package com.fc2.pow2p.pgnet.embed;

import com.fc2.pow2p.pgnet.PGNetController;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Twitterの認証結果の受け口(/cgi-bin/twitter/authorized.php).<br>
 * トークンと確認コードをコントローラに渡し、モニター画面に戻るよう案内する.
 */
public class TwitterAuthorizedServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// The parameters pass through unchecked, as null when absent, and the controller is called
		// before any output is written.
		PGNetController.getInstance().oauthTokenRecieved(
				req.getParameter("oauth_token"), req.getParameter("oauth_verifier"));
		resp.setContentType("text/html; charset=UTF-8");
		resp.getWriter().print("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>線量モニター</title></head>"
				+ "<body><p>認証情報を受け取りました。モニターの画面に戻って、確認に答えてください。</p>"
				+ "<p>このページは閉じてかまいません。</p></body></html>");
	}
}
