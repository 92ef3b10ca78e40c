/*
 * HTTP helpers built on HtmlUnit. getHtmlPage loads a URL with CSS and JavaScript off and a short
 * network timeout, then closes the client. getSubString cuts text to a length and adds a suffix.
 * main shows how they fit together: it fetches a page, takes its title and a description from a
 * meta tag or the body text, shortens the description to 300 characters and logs both.
 */
package com.evvalio.apps.network.util;

import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.html.DomNodeList;
import com.gargoylesoftware.htmlunit.html.HtmlElement;
import com.gargoylesoftware.htmlunit.html.HtmlPage;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * http请求辅助类
 */
public class HttpUtil {
   private static final Logger LOGGER = LoggerFactory.getLogger(HttpUtil.class);
  /**
   * <p>获取HtmlPage.</p>
   *
 * @throws Exception 
   */
  public static HtmlPage getHtmlPage(String url) throws Exception{
    WebClient wc = new WebClient();
    wc.getOptions().setCssEnabled(false);//不启用css
    wc.getOptions().setJavaScriptEnabled(false);//不启用js
    wc.getOptions().setTimeout(1000);//设置网络超时1秒
    HtmlPage htmlPage = wc.getPage(url);
    wc.close();
    return htmlPage;
  }


  /**
   * <p>截取指定长度的内容并追加后缀</p>
   *
   */
  public static String getSubString(String content, int len, String append) {
    // Null, empty or whitespace-only content gives "" with no suffix.
    if (StringUtils.isBlank(content)) {
      return "";
    }

    // Only a strictly longer len returns content unchanged: for "abc", len 4 gives "abc" but len 3
    // gives "abc...".
    if (len > content.length()) {
      return content;
    }

    return content.substring(0, len) + append;
  }

  public static void main(String[] args) {
    try {

      HtmlPage htmlPage = HttpUtil.getHtmlPage("http://www.baidu.com");
      String title = htmlPage.getTitleText();

      //获取description
      String description = null;
      DomNodeList<HtmlElement> metas = htmlPage.getDocumentElement().getElementsByTagName("meta");
      for (HtmlElement node : metas) {
        String name = node.getAttribute("name");
        // The name is compared case-insensitively, and break keeps the first matching meta tag.
        if (name.toLowerCase().equals("description")) {
          description = node.getAttribute("content");
          break;
        }
      }
      if (description == null) {
        // With no description meta tag, the whole body text is used instead, and the next line
        // shortens it.
        description = htmlPage.getBody().asNormalizedText();
      }

      description = getSubString(description, 300, "...");

      LOGGER.info("title:" + title);
      LOGGER.info("description: " + description);
    } catch (Exception e) {
      LOGGER.error("异常信息", e);
    }
  }
}
