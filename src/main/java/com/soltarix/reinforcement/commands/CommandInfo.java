/*
 * Marks a PluginCommand class with the command it handles. ReinforcementPlugin reads it when it
 * registers the class: command is the plugin.yml name, and a non-empty permission is checked before
 * execute runs. description and usage only document the command.
 */
package com.soltarix.reinforcement.commands;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CommandInfo {
    String command();

    String description() default "";

    String permission() default "";

    String usage() default "";
}
