/*
 * Lets the user pick one of three HUD panels (party, dungeon, player) and change its size, style
 * and anchor corner, or drag it to a new spot. The selected index routes every getter and setter
 * to that panel's fields in ForgeControls.settings. Each button edits those settings, saves them
 * and calls method_41843 so the labels show the new values. A drag stores the panel's position as
 * an offset from its anchor corner through position(), and that position is saved when the mouse
 * is released or the screen closes. Rendering draws all three panels in preview mode and marks the
 * selected one.
 */
package local.forgehud.client;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

final class PartyLayoutScreen extends class_437 {
    /**
     * 0 selects the party panel and 1 the dungeon panel; any other value, in practice 2, selects
     * the player panel.
     */
    int selected;
    boolean dragging;
    /**
     * Where the cursor sat inside the box when it was pressed, so a drag moves the box by that
     * offset instead of snapping its corner to the cursor.
     */
    double grabX, grabY;
    int panelX,panelY;
    PartyLayoutScreen(){super(class_2561.method_43470("HUD size and layout"));}
    float scale(){var s=ForgeControls.settings;return selected==0?s.partyScale:selected==1?s.dungeonScale:s.selfScale;}
    int anchor(){var s=ForgeControls.settings;return selected==0?s.partyAnchor:selected==1?s.dungeonAnchor:s.selfAnchor;}
    /**
     * The value goes through HudGeometry.scale before it is stored, so repeated presses of the
     * size buttons land on whatever that method allows.
     */
    void scale(float v){var s=ForgeControls.settings;v=HudGeometry.scale(v);if(selected==0)s.partyScale=v;else if(selected==1)s.dungeonScale=v;else s.selfScale=v;}
    void anchor(int v){var s=ForgeControls.settings;if(selected==0)s.partyAnchor=v;else if(selected==1)s.dungeonAnchor=v;else s.selfAnchor=v;}
    HudGeometry.Box bounds(){return selected==0?PartyHud.bounds(field_22789,field_22790):selected==1?DungeonHud.bounds(field_22789,field_22790):SelfHud.bounds(field_22789,field_22790);}
    // Stores the box position as an offset relative to the selected panel's anchor corner
    void position(HudGeometry.Box b){var s=ForgeControls.settings;int x=HudGeometry.offsetX(field_22789,b,anchor());int y=HudGeometry.offsetY(field_22790,b,anchor());if(selected==0){s.partyX=x;s.partyY=y;}else if(selected==1){s.dungeonX=x;s.dungeonY=y;}else{s.selfX=x;s.selfY=y;}}
    @Override protected void method_25426(){
        // The control panel is 306 wide, so subtracting 153 from half of field_22789 centres it;
        // its top is 112 above the bottom edge.
        panelX=field_22789/2-153; panelY=field_22790-112;
        String[] names={"Party","Dungeon","Player"};
        for(int i=0;i<3;i++){final int tab=i;method_37063(GoldButton.builder(class_2561.method_43470((selected==i?"• ":"")+names[i]),b->{selected=tab;method_41843();}).dimensions(panelX+8+i*98,panelY+7,94,18).method_46431());}
        // When the player panel is in classic orbs mode (selfHud false) it has no size setting, so
        // both size buttons are made inactive through field_22763 and the middle label reads
        // "Classic: GUI scale".
        boolean scalable=selected!=2||ForgeControls.settings.selfHud;
        var minus=method_37063(GoldButton.builder(class_2561.method_43470("Size −"),b->{scale(scale()-.05f);ForgeControls.save();method_41843();}).dimensions(panelX+8,panelY+30,75,18).method_46431());
        minus.field_22763=scalable;
        // This button only shows a label and does nothing when pressed; for example a scale of
        // 0.85 shows "Size: 85%".
        method_37063(GoldButton.builder(class_2561.method_43470(scalable?"Size: "+Math.round(scale()*100)+"%":"Classic: GUI scale"),b->{}).dimensions(panelX+88,panelY+30,130,18).method_46431());
        var plus=method_37063(GoldButton.builder(class_2561.method_43470("Size +"),b->{scale(scale()+.05f);ForgeControls.save();method_41843();}).dimensions(panelX+223,panelY+30,75,18).method_46431());
        plus.field_22763=scalable;
        String mode=selected==0?(ForgeControls.settings.partyCompact?"Compact":"Detailed"):selected==1?(ForgeControls.settings.dungeonCompact?"Compact":"Detailed"):(ForgeControls.settings.selfHud?"MMO panel":"Classic orbs");
        method_37063(GoldButton.builder(class_2561.method_43470("Style: "+mode),b->{var s=ForgeControls.settings;if(selected==0)s.partyCompact=!s.partyCompact;else if(selected==1)s.dungeonCompact=!s.dungeonCompact;else s.selfHud=!s.selfHud;ForgeControls.save();method_41843();}).dimensions(panelX+8,panelY+53,143,18).method_46431());
        // The anchor cycles 0→1→2→3→0. The old bounds are read before the anchor changes, and
        // position(old) then rewrites the same box as an offset from the new corner, so the panel
        // stays where it is on screen.
        method_37063(GoldButton.builder(class_2561.method_43470("Anchor: "+new String[]{"top left","bottom left","top right","bottom right"}[anchor()]),b->{var old=bounds();anchor((anchor()+1)%4);position(old);ForgeControls.save();method_41843();}).dimensions(panelX+155,panelY+53,143,18).method_46431());
        method_37063(GoldButton.builder(class_2561.method_43470("Reset HUD"),b->{ForgeControls.resetHud();ForgeControls.save();method_41843();}).dimensions(panelX+8,panelY+78,143,18).method_46431());
        method_37063(GoldButton.builder(class_2561.method_43470("Done"),b->method_25419()).dimensions(panelX+155,panelY+78,143,18).method_46431());
    }
    /**
     * Widgets get the click first through super; after that only button 0 can start a drag.
     */
    @Override public boolean method_25402(class_11909 click,boolean doubled){if(super.method_25402(click,doubled))return true;if(click.method_74245()!=0)return false;
        // Clicks on the control panel's columns from panelY downward are ignored, so pressing near
        // the buttons never grabs a HUD drawn behind them.
        if(click.comp_4798()>=panelX&&click.comp_4798()<panelX+306&&click.comp_4799()>=panelY)return false;
        // Hit-test the currently selected panel first, then the rest in order
        int previous=selected;for(int candidate:new int[]{selected,0,1,2}){selected=candidate;var b=bounds();if(b.contains(click.comp_4798(),click.comp_4799())){grabX=click.comp_4798()-b.x();grabY=click.comp_4799()-b.y();dragging=true;method_41843();return true;}}
        // No panel was hit, so the selection that the loop overwrote is restored; after a hit,
        // selected keeps the panel that was hit.
        selected=previous;return false;}
    /**
     * Each axis is clamped with a 4px margin. For example, with field_22789 = 320 and a box width
     * of 164, x stays in 4..152. The clamped box keeps its size and scale and is stored as an
     * anchor offset.
     */
    @Override public boolean method_25403(class_11909 click,double dx,double dy){if(dragging){var b=bounds();int x=Math.max(4,Math.min(field_22789-b.width()-4,(int)(click.comp_4798()-grabX)));int y=Math.max(4,Math.min(field_22790-b.height()-4,(int)(click.comp_4799()-grabY)));position(new HudGeometry.Box(x,y,b.width(),b.height(),b.scale()));return true;}return super.method_25403(click,dx,dy);}
    @Override public boolean method_25406(class_11909 click){if(dragging){dragging=false;ForgeControls.save();return true;}return super.method_25406(click);}
    /**
     * If the screen closes while a drag is still in progress, the dragged position is saved first.
     */
    @Override public void method_25419(){if(dragging)ForgeControls.save();super.method_25419();}
    @Override public void method_25394(class_332 d,int mx,int my,float dt){
        // A translucent full-screen fill dims the world behind the previews.
        d.method_25294(0,0,field_22789,field_22790,0x8810151C);
        PartyHud.render(d,true);DungeonHud.render(d,field_22787,true);SelfHud.render(d,true);
        // Two 1px gold lines are drawn 2px above and below the selected panel's box.
        var b=bounds();d.method_25294(b.x()-2,b.y()-2,b.x()+b.width()+2,b.y()-1,0xFFE8C878);d.method_25294(b.x()-2,b.y()+b.height()+1,b.x()+b.width()+2,b.y()+b.height()+2,0xFFE8C878);
        d.method_25300(field_22793,"Select a panel, resize it or drag its frame. Sizes are saved per panel.",field_22789/2,panelY-15,0xFFE4C99F);HudFrame.panel(d,panelX,panelY,306,104);super.method_25394(d,mx,my,dt);}
    /**
     * This is left empty so no default background covers the dim fill and the previews.
     */
    @Override public void method_25420(class_332 d,int mx,int my,float delta){}
    @Override public boolean method_25421(){return false;}
}
