/*
 * Base for the plugin's main class: enabling loads settings.yml, hooks the economy and then runs
 * the subclass's start, and disables the plugin if start throws, while disabling only calls stop.
 * Chat messages come from messages.<key> in that config, with the prefix put in front and
 * placeholders filled in.
 */
package net.beltaza.eggs;

import java.util.Map;

import net.beltaza.eggs.lib.SKModule;
import net.beltaza.eggs.lib.config.ConfigFile;
import net.beltaza.eggs.lib.economy.EconomyHook;
import net.beltaza.eggs.lib.platform.Startup;
import net.beltaza.eggs.lib.text.Text;

import org.bukkit.command.CommandSender;

public abstract class EggsBase extends SKModule {

   private static final String[] OWNED = {"slots.permissions", "pets.limit.permissions", "pets.hatchery.permissions"};

   /**
    * Volatile so a reload done on one thread is seen on others; reloadConfigFile swaps the whole
    * object.
    */
   private volatile ConfigFile config;
   private EconomyHook economy;

   protected abstract void start() throws Exception;

   protected void stop() {
   }

   @Override
   public final void onEnable() {
      config = new ConfigFile(this, "settings.yml").load(true, OWNED);
      economy = new EconomyHook(this);
      economy.hook();
      try {
         start();
         Startup.melde(this);
      } catch (Exception ex) {
         // Errors from start or Startup.melde end here; the plugin logs the config path and
         // disables itself.
         getLogger().severe("Startup failed - check plugins/" + getName() + "/" + config.realPath());
         ex.printStackTrace();
         disableSelf();
      }
   }

   @Override
   public final void onDisable() {
      stop();
   }

   protected ConfigFile config() {
      return config;
   }

   protected EconomyHook economy() {
      return economy;
   }

   protected void reloadConfigFile() {
      config = new ConfigFile(this, "settings.yml").load(true, OWNED);
   }

   protected String prefix() {
      String prefix = config.yaml().getString("prefix", "");
      return prefix == null ? "" : prefix;
   }

   public void message(CommandSender sender, String key, Map<String, String> placeholders) {
      String message = config.yaml().getString("messages." + key, "");
      // A missing or empty message sends nothing, so leaving a message empty turns it off.
      if (message == null || message.isEmpty()) {
         return;
      }
      sender.sendMessage(Text.chat(Text.apply(prefix() + message, placeholders)));
   }

   public void message(CommandSender sender, String key) {
      message(sender, key, Map.of());
   }

   /**
    * Unlike message, this adds no prefix and no chat formatting.
    */
   String text(String key, Map<String, String> placeholders) {
      String message = config.yaml().getString("messages." + key, "");
      return message == null ? "" : Text.apply(message, placeholders);
   }
}
