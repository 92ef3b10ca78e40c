// Stand-in for the platform: an @formula registration; RuleAPI.executeAtScript evaluates it.
package com.evvalio.apps.resource.plugin.profile;

public class AtFormulaPluginProfile extends AWSPluginProfile {
    private final String group;
    private final String syntax;
    private final String className;
    private final String title;
    private final String desc;

    public AtFormulaPluginProfile(String group, String syntax, String className, String title, String desc) {
        this.group = group;
        this.syntax = syntax;
        this.className = className;
        this.title = title;
        this.desc = desc;
    }

    /** the formula's name, e.g. "dictValue" for "@dictValue(*dictKey,*itemNo,fieldName)" */
    public String getName() {
        int p = syntax.indexOf('(');
        return syntax.substring(1, p < 0 ? syntax.length() : p);
    }

    public String getGroup() {
        return group;
    }

    public String getSyntax() {
        return syntax;
    }

    public String getClassName() {
        return className;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }
}
