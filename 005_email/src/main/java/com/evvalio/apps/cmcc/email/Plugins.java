/*
 * Gives the plugin host a newly built list holding one ASLP plugin profile, for TaskSendMsgASPLP,
 * each time register is called.
 */
package com.evvalio.apps.cmcc.email;

import com.evvalio.apps.listener.PluginListener;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.ASLPPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;

import java.util.ArrayList;
import java.util.List;

public class Plugins implements PluginListener {

    @Override
    public List<AWSPluginProfile> register(AppContext context) {
        List<AWSPluginProfile> plugins = new ArrayList<AWSPluginProfile>();
        // The class is given as a plain string, so renaming or moving TaskSendMsgASPLP needs this
        // literal changed by hand.
        plugins.add(new ASLPPluginProfile("TaskSendMsgASPLP","com.evvalio.apps.cmcc.email.aslp.TaskSendMsgASPLP","针对任务发送邮件、短信接口",null));

        return plugins;
    }
}
