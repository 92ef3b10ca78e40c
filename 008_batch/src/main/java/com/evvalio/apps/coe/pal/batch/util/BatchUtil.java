/*
 * Static helpers for checks: finding HTML tags in text, escaping ampersands, and deciding whether
 * one user may manage a company or another user. The tag set is filled once by the static
 * initializer and then read by containHtmlEles. hasUserSec first requires hasCompanySec for the
 * target user's company, then applies role rules that depend on whether HighSecurity is on.
 * getPermVersionIds passes its IDs straight to CoeProcessLevelUtil.
 */
package com.evvalio.apps.coe.pal.batch.util;

import com.evvalio.apps.coe.pal.pal.repository.util.CoeProcessLevelUtil;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.commons.security.high.model.HighSecurityModel;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.util.SecurityUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;

import java.util.HashSet;
import java.util.Set;

public class BatchUtil {
    /**
     * Holds the opening and closing form of each tag plus the two comment markers; the field is
     * public, non-final and a plain HashSet, so anything added to it later is also checked by
     * containHtmlEles.
     */
    public static Set<String> htmlEles = null;
    public static String eleErrMsg = "不允许包含HTML元素标签";

    static {
        // Runs once when the class is loaded, so the set is complete before any call to
        // containHtmlEles.
        htmlEles = new HashSet<String>();
        // The comment markers are matched on their own, so text that contains only "-->" already
        // counts as containing HTML.
        htmlEles.add("<!--"); //注释
        htmlEles.add("-->"); //注释结束 html元素标签
        htmlEles.add("<!DOCTYPE>");
        htmlEles.add("<a>");
        htmlEles.add("<abbr>");
        htmlEles.add("<acronym>");
        htmlEles.add("<address>");
        htmlEles.add("<applet>");
        htmlEles.add("<area>");
        htmlEles.add("<article>");
        htmlEles.add("<aside>");
        htmlEles.add("<audio>");
        htmlEles.add("<b>");
        htmlEles.add("<base>");
        htmlEles.add("<basefont>");
        htmlEles.add("<bdi>");
        htmlEles.add("<bdo>");
        htmlEles.add("<big>");
        htmlEles.add("<blockquote>");
        htmlEles.add("<body>");
        htmlEles.add("<br>");
        htmlEles.add("<button>");
        htmlEles.add("<canvas>");
        htmlEles.add("<caption>");
        htmlEles.add("<center>");
        htmlEles.add("<cite>");
        htmlEles.add("<code>");
        htmlEles.add("<col>");
        htmlEles.add("<colgroup>");
        htmlEles.add("<command>");
        htmlEles.add("<datalist>");
        htmlEles.add("<dd>");
        htmlEles.add("<del>");
        htmlEles.add("<details>");
        htmlEles.add("<dir>");
        htmlEles.add("<div>");
        htmlEles.add("<dfn>");
        htmlEles.add("<dialog>");
        htmlEles.add("<dl>");
        htmlEles.add("<dt>");
        htmlEles.add("<em>");
        htmlEles.add("<embed>");
        htmlEles.add("<fieldset>");
        htmlEles.add("<figcaption>");
        htmlEles.add("<figure>");
        htmlEles.add("<font>");
        htmlEles.add("<footer>");
        htmlEles.add("<form>");
        htmlEles.add("<frame>");
        htmlEles.add("<frameset>");
        htmlEles.add("<h1>");
        htmlEles.add("<h2>");
        htmlEles.add("<h3>");
        htmlEles.add("<h4>");
        htmlEles.add("<h5>");
        htmlEles.add("<h6>");
        htmlEles.add("<head>");
        htmlEles.add("<header>");
        htmlEles.add("<hr>");
        htmlEles.add("<html>");
        htmlEles.add("<i>");
        htmlEles.add("<iframe>");
        htmlEles.add("<img>");
        htmlEles.add("<input>");
        htmlEles.add("<ins>");
        htmlEles.add("<isindex>");
        htmlEles.add("<kbd>");
        htmlEles.add("<keygen>");
        htmlEles.add("<label>");
        htmlEles.add("<legend>");
        htmlEles.add("<li>");
        htmlEles.add("<link>");
        htmlEles.add("<map>");
        htmlEles.add("<mark>");
        htmlEles.add("<menu>");
        htmlEles.add("<menuitem>");
        htmlEles.add("<meta>");
        htmlEles.add("<meter>");
        htmlEles.add("<nav>");
        htmlEles.add("<noframes>");
        htmlEles.add("<noscript>");
        htmlEles.add("<object>");
        htmlEles.add("<ol>");
        htmlEles.add("<optgroup>");
        htmlEles.add("<option>");
        htmlEles.add("<output>");
        htmlEles.add("<p>");
        htmlEles.add("<param>");
        htmlEles.add("<pre>");
        htmlEles.add("<progress>");
        htmlEles.add("<q>");
        htmlEles.add("<rp>");
        htmlEles.add("<rt>");
        htmlEles.add("<ruby>");
        htmlEles.add("<s>");
        htmlEles.add("<samp>");
        htmlEles.add("<script>");
        htmlEles.add("<section>");
        htmlEles.add("<select>");
        htmlEles.add("<small>");
        htmlEles.add("<source>");
        htmlEles.add("<span>");
        htmlEles.add("<strike>");
        htmlEles.add("<strong>");
        htmlEles.add("<style>");
        htmlEles.add("<sub>");
        htmlEles.add("<summary>");
        htmlEles.add("<sup>");
        htmlEles.add("<table>");
        htmlEles.add("<tbody>");
        htmlEles.add("<td>");
        htmlEles.add("<textarea>");
        htmlEles.add("<tfoot>");
        htmlEles.add("<th>");
        htmlEles.add("<thead>");
        htmlEles.add("<time>");
        htmlEles.add("<title>");
        htmlEles.add("<tr>");
        htmlEles.add("<track>");
        htmlEles.add("<tt>");
        htmlEles.add("<u>");
        htmlEles.add("<ul>");
        htmlEles.add("<var>");
        htmlEles.add("<video>");
        htmlEles.add("<wbr>");
        htmlEles.add("<xmp>");
        // Closing tags are listed separately because matching is by exact substring; for example
        // "text</p>" contains no opening-tag entry but matches "</p>".
        htmlEles.add("</a>");
        htmlEles.add("</abbr>");
        htmlEles.add("</acronym>");
        htmlEles.add("</address>");
        htmlEles.add("</applet>");
        htmlEles.add("</area>");
        htmlEles.add("</article>");
        htmlEles.add("</aside>");
        htmlEles.add("</audio>");
        htmlEles.add("</b>");
        htmlEles.add("</base>");
        htmlEles.add("</basefont>");
        htmlEles.add("</bdi>");
        htmlEles.add("</bdo>");
        htmlEles.add("</big>");
        htmlEles.add("</blockquote>");
        htmlEles.add("</body>");
        htmlEles.add("</br>");
        htmlEles.add("</button>");
        htmlEles.add("</canvas>");
        htmlEles.add("</caption>");
        htmlEles.add("</center>");
        htmlEles.add("</cite>");
        htmlEles.add("</code>");
        htmlEles.add("</col>");
        htmlEles.add("</colgroup>");
        htmlEles.add("</command>");
        htmlEles.add("</datalist>");
        htmlEles.add("</dd>");
        htmlEles.add("</del>");
        htmlEles.add("</details>");
        htmlEles.add("</dir>");
        htmlEles.add("</div>");
        htmlEles.add("</dfn>");
        htmlEles.add("</dialog>");
        htmlEles.add("</dl>");
        htmlEles.add("</dt>");
        htmlEles.add("</em>");
        htmlEles.add("</embed>");
        htmlEles.add("</fieldset>");
        htmlEles.add("</figcaption>");
        htmlEles.add("</figure>");
        htmlEles.add("</font>");
        htmlEles.add("</footer>");
        htmlEles.add("</form>");
        htmlEles.add("</frame>");
        htmlEles.add("</frameset>");
        htmlEles.add("</h1>");
        htmlEles.add("</h2>");
        htmlEles.add("</h3>");
        htmlEles.add("</h4>");
        htmlEles.add("</h5>");
        htmlEles.add("</h6>");
        htmlEles.add("</head>");
        htmlEles.add("</header>");
        htmlEles.add("</hr>");
        htmlEles.add("</html>");
        htmlEles.add("</i>");
        htmlEles.add("</iframe>");
        htmlEles.add("</img>");
        htmlEles.add("</input>");
        htmlEles.add("</ins>");
        htmlEles.add("</isindex>");
        htmlEles.add("</kbd>");
        htmlEles.add("</keygen>");
        htmlEles.add("</label>");
        htmlEles.add("</legend>");
        htmlEles.add("</li>");
        htmlEles.add("</link>");
        htmlEles.add("</map>");
        htmlEles.add("</mark>");
        htmlEles.add("</menu>");
        htmlEles.add("</menuitem>");
        htmlEles.add("</meta>");
        htmlEles.add("</meter>");
        htmlEles.add("</nav>");
        htmlEles.add("</noframes>");
        htmlEles.add("</noscript>");
        htmlEles.add("</object>");
        htmlEles.add("</ol>");
        htmlEles.add("</optgroup>");
        htmlEles.add("</option>");
        htmlEles.add("</output>");
        htmlEles.add("</p>");
        htmlEles.add("</param>");
        htmlEles.add("</pre>");
        htmlEles.add("</progress>");
        htmlEles.add("</q>");
        htmlEles.add("</rp>");
        htmlEles.add("</rt>");
        htmlEles.add("</ruby>");
        htmlEles.add("</s>");
        htmlEles.add("</samp>");
        htmlEles.add("</script>");
        htmlEles.add("</section>");
        htmlEles.add("</select>");
        htmlEles.add("</small>");
        htmlEles.add("</source>");
        htmlEles.add("</span>");
        htmlEles.add("</strike>");
        htmlEles.add("</strong>");
        htmlEles.add("</style>");
        htmlEles.add("</sub>");
        htmlEles.add("</summary>");
        htmlEles.add("</sup>");
        htmlEles.add("</table>");
        htmlEles.add("</tbody>");
        htmlEles.add("</td>");
        htmlEles.add("</textarea>");
        htmlEles.add("</tfoot>");
        htmlEles.add("</th>");
        htmlEles.add("</thead>");
        htmlEles.add("</time>");
        htmlEles.add("</title>");
        htmlEles.add("</tr>");
        htmlEles.add("</track>");
        htmlEles.add("</tt>");
        htmlEles.add("</u>");
        htmlEles.add("</ul>");
        htmlEles.add("</var>");
        htmlEles.add("</video>");
        htmlEles.add("</wbr>");
        htmlEles.add("</xmp>");
    }

    /**
     * 是否包含html元素标签，如 <!-- <!DOCTYPE> <html> <a> <b> <body> <div> <h1> 等
     */
    public static boolean containHtmlEles(String value) {
        // Each entry is tested with String.contains, which is exact and case-sensitive: "<DIV>"
        // and "<div class=x>" do not match because neither contains "<div>", while "a<br>b" does.
        // The loop returns at the first hit, and value must not be null.
        for (String ele : htmlEles) {
            if (value.contains(ele)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Escapes only "&", so "a&b" becomes "a&amp;b". Null or blank input is returned as it is.
     */
    public static String specialCharTransfer(String str) {
        if (str == null || "".equals(str.trim())) {
            return str;
        }
        // An already escaped "&amp;" becomes "&amp;amp;", so applying this twice to the same value
        // escapes it twice.
        str = str.replace("&", "&amp;");//' & '符号转义
        return str;
    }

    /**
     * 用户userId是否具备对公司companyId的权限
     */
    public static boolean hasCompanySec(String userId, String companyId) {
        // Builds a user context from the ID and leaves the company check to SecurityUtil.
        UserContext uc = UserContext.fromUID(userId);
        return SecurityUtil.hasCompanySec(uc, companyId);
    }

    /**
     * 安全检查用户是否有权对其完全管理
     *
     * @param currUserId 管理用户
     * @param userId     被管理用户
     */
    public static boolean hasUserSec(String currUserId, String userId) {

        // Read on every call; only the exact string "true" turns it on, and it only affects the
        // result while high security is on.
        boolean show3PUser = HighSecurityModel.getProperty("show3PUser").equals("true");

        UserModel user = SDK.getORGAPI().getUser(userId);
        // A target user who cannot be found can never be managed.
        if (user == null) {
            return false;
        }
        CompanyModel companyModel = SDK.getORGAPI().getCompanyByUser(userId);
        // Company access gates every later rule: if the target has no company or currUserId has no
        // rights to it, the result is false whatever roles the target holds.
        if (companyModel != null && hasCompanySec(currUserId, companyModel.getId())) {
            // With high security on, targets holding the system, security or auditor master role
            // are refused unless show3PUser is "true"; for example, a security-master target gives
            // false when show3PUser is "false" and true when it is "true".
            if (HighSecurity.isON()) {
                if (show3PUser == false) {
                    if (GradeSecurityUtil.isSystemMaster(user.getUID())
                            || GradeSecurityUtil.isSecurityMaster(user.getUID())
                            || GradeSecurityUtil.isAuditorMaster(user.getUID())) {
                        return false;
                    }
                }
            } else {
                // With high security off, targets holding any of the three HighSecurity admin or
                // auditor roles are refused, whatever show3PUser says.
                if (HighSecurity.is3PSecAdmin(user.getUID())
                        || HighSecurity.is3PSysAdmin(user.getUID())
                        || HighSecurity.is3PAuditor(user.getUID())) {
                    return false;
                }
            }
            // Reached only when company access holds and no role rule has refused the target.
            return true;
        }
        return false;
    }

    /**
     * Passes the workspace, team and user through unchanged, with null for the last two arguments
     * of getPermRepositoryVersionIds.
     */
    public static Set<String> getPermVersionIds(String wsId, String teamId, String userId) {
        return CoeProcessLevelUtil.getPermRepositoryVersionIds(wsId, teamId, userId, null, null);
    }

}
