package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Stand-in for the platform's close callback: the plug-in told when a child form closes. */
public class CloseCallBack {

    private final AbstractFormPlugin plugin;
    private final String actionId;
    private String pluginName;

    public CloseCallBack(AbstractFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    /** A callback to the parent's plug-in of the given class name. */
    public CloseCallBack(String pluginName, String actionId) {
        this((AbstractFormPlugin) null, actionId);
        this.pluginName = pluginName;
    }

    public String getPluginName() {
        return pluginName;
    }

    public AbstractFormPlugin getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
