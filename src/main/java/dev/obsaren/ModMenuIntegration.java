/*
 * Gives Mod Menu a factory, so its config button opens SettingsScreen with the calling screen as
 * parent.
 */
package dev.obsaren;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import dev.obsaren.gui.SettingsScreen;

public class ModMenuIntegration implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return SettingsScreen::new;
    }
}
