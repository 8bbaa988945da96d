/* Stand-in for the Spigot 1.21 API interface org.bukkit.entity.TextDisplay: a floating text label. */
package org.bukkit.entity;

import org.bukkit.Color;

public interface TextDisplay extends Display {

    String getText();

    void setText(String text);

    void setLineWidth(int width);

    void setBackgroundColor(Color color);

    void setSeeThrough(boolean seeThrough);

    void setDefaultBackground(boolean defaultBackground);

    void setAlignment(TextAlignment alignment);

    enum TextAlignment {
        CENTER,
        LEFT,
        RIGHT
    }
}
