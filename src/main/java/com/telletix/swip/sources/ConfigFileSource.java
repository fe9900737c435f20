/*
 * Produces a one-column table headed ConfigFile with one row per configured module, each row being
 * the module's product short name plus .xml. The output URI is set to ConfigList.csv.
 */
package com.telletix.swip.sources;

import com.telletix.swip.Module;
import com.telletix.swip.SwipConfiguration;
import com.telletix.swip.SwipData;
import com.telletix.swip.impl.SwipSourceImpl;

import java.util.List;

import org.w3c.dom.Node;

public class ConfigFileSource extends SwipSourceImpl
{
    public ConfigFileSource(final Node node, final SwipConfiguration swipConfig) {
        super(node, swipConfig);
        this.setOutputUri("ConfigList.csv");
    }

    @Override
    public SwipData collectData() {
        final List<Module> modules = this.getSwipConfiguration().getModules();
        final SwipData configData = new SwipData();
        configData.setColumnNames(new String[] { "ConfigFile" });
        // Rows follow the order returned by getModules. A module with short name abc gives the row
        // abc.xml.
        for (final Module mod : modules) {
            configData.addRow(new String[] { mod.getProductShortName() + ".xml" });
        }
        return configData;
    }
}
