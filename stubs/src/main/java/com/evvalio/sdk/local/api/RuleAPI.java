// Stand-in for the platform: evaluates the @formulas that apps registered (AtFormulaPluginProfile).
package com.evvalio.sdk.local.api;

import com.evvalio.apps.resource.plugin.profile.AtFormulaPluginProfile;
import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.exception.AWSException;
import com.evvalio.host.HostRegistry;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RuleAPI {
    private static final Pattern AT = Pattern.compile("@(\\w+)\\(([^()]*)\\)");

    /** for the user of the request being dispatched; without a request, without a user */
    public String executeAtScript(String script) {
        return script == null ? null : executeAtScript(script, com.evvalio.bpms.server.DispatcherRequest.getUserContext());
    }

    /** replaces each registered @name(...) of the script by its value, innermost first */
    public String executeAtScript(String script, UserContext uc) {
        String result = script;
        Matcher m = AT.matcher(result);
        while (m.find()) {
            AtFormulaPluginProfile p = HostRegistry.getFormula(m.group(1));
            if (p == null) {
                throw new AWSException("未注册的公式:@" + m.group(1));
            }
            try {
                AbstExpression e = (AbstExpression) Class.forName(p.getClassName())
                        .getConstructor(ExpressionContext.class, String.class)
                        .newInstance(new ExpressionContext(uc), m.group());
                String value = e.execute(m.group());
                result = result.substring(0, m.start()) + (value == null ? "" : value) + result.substring(m.end());
            } catch (ReflectiveOperationException ex) {
                throw new AWSException(p.getClassName(), ex);
            } catch (AWSException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new AWSException(ex.getMessage(), ex);
            }
            m = AT.matcher(result);
        }
        return result;
    }

    /** evaluates the @-formulas as the user of the form's UI component */
    public String executeAtScript(String script, com.evvalio.bpms.ui.base.UIContext context) {
        return executeAtScript(script, context.getUserContext());
    }
}
