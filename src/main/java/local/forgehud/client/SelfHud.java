/*
 * Client side of a player vitals panel whose data comes from the server. init registers the
 * payload types, stores each incoming Snapshot's JSON in current with a timestamp, and keeps
 * telling the server through Hello whether the panel is enabled. The HUD draws the panel only
 * while the latest snapshot is under 4000 ms old. The static fields are shared with the layout
 * screen, which calls render with preview true and reads bounds. A disconnect resets that state.
 */
package local.forgehud.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_7532;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

final class SelfHud {
    static JsonObject current; static long updated;
    /**
     * A null sent means nothing has been sent on this connection yet, which forces a Hello on the
     * first tick that can send one.
     */
    static int ticks; static Boolean sent;

    static void init(){
        PayloadTypeRegistry.playS2C().register(Snapshot.ID,Snapshot.CODEC);PayloadTypeRegistry.playC2S().register(Hello.ID,Hello.CODEC);
        // Parsing runs on the client thread through execute. A JSON null clears the panel, and so
        // does any parse failure or a non-object value, because getAsJsonObject throws; in those
        // cases updated is left unchanged.
        ClientPlayNetworking.registerGlobalReceiver(Snapshot.ID,(p,c)->c.client().execute(()->{try{var e=JsonParser.parseString(p.json);current=e.isJsonNull()?null:e.getAsJsonObject();updated=System.currentTimeMillis();}catch(RuntimeException ignored){current=null;}}));
        ClientPlayConnectionEvents.DISCONNECT.register((h,c)->{current=null;sent=null;ticks=0;});
        // Tell the server whether the panel is wanted: on change, and again every 40 ticks
        ClientTickEvents.END_CLIENT_TICK.register(c->{if(c.method_1562()==null||!ClientPlayNetworking.canSend(Hello.ID))return;boolean want=ForgeControls.settings.selfHud;if(sent==null||sent!=want||++ticks>=40){ClientPlayNetworking.send(new Hello(want));sent=want;ticks=0;}});
        // The panel is drawn only when a player exists, field_1755 is null, field_1842 is false,
        // the panel is enabled, and the data is fresh.
        HudRenderCallback.EVENT.register((d,t)->{var c=class_310.method_1551();if(c.field_1724!=null&&c.field_1755==null&&!c.field_1690.field_1842&&ForgeControls.settings.selfHud&&current!=null&&System.currentTimeMillis()-updated<4000)render(d,false);});
    }

    /**
     * A missing key, a non-numeric value or a non-finite number all give 0, and other values are
     * clamped to 0..16777215, so a negative value becomes 0.
     */
    static double n(String k){try{double d=current.get(k).getAsDouble();return Double.isFinite(d)?Math.max(0,Math.min(16777215,d)):0;}catch(RuntimeException ignored){return 0;}}
    // Strips formatting codes and control characters
    static String str(String k){try{return current.get(k).getAsString().replaceAll("§.|[\\p{Cntrl}]","");}catch(RuntimeException ignored){return "";}}
    /**
     * The panel is laid out at a base size of 164×48, which HudGeometry.box scales and places from
     * the selfScale, selfAnchor, selfX and selfY settings.
     */
    static HudGeometry.Box bounds(int w,int h){var s=ForgeControls.settings;return HudGeometry.box(w,h,164,48,s.selfScale,s.selfAnchor,s.selfX,s.selfY);}

    static void render(class_332 d,boolean preview){
        var c=class_310.method_1551();var s=ForgeControls.settings;var box=bounds(d.method_51421(),d.method_51443());
        // The matrix is translated and then scaled, so all the drawing below uses unscaled 164×48
        // coordinates; every path out of this method must pop the matrix, including the early
        // return.
        d.method_51448().pushMatrix();d.method_51448().translate(box.x(),box.y());d.method_51448().scale(box.scale(),box.scale());
        HudFrame.panel(d,0,0,164,48);
        // With no snapshot, for example in the layout preview, the panel shows only a placeholder
        // line.
        if(current==null){d.method_51433(c.field_1772,s.selfHud?"Player panel — live on join":"Classic orbs enabled",9,17,0xFFC9B984,false);d.method_51448().popMatrix();return;}
        var font=c.field_1772;d.method_25294(6,7,35,36,0xFF8C764C);
        // The face comes from the player-list entry for the local player's UUID and is skipped
        // when there is no connection or no player.
        var entry=c.method_1562()!=null&&c.field_1724!=null?c.method_1562().method_2871(c.field_1724.method_5667()):null;
        if(entry!=null)class_7532.method_52722(d,entry.method_52810(),8,9,25);
        // The name is cut to 93px when a level is shown, which leaves room for the right-aligned
        // level number ending at 155; otherwise it gets 117px.
        int level=(int)n("level");var name=font.method_27523(str("name"),level>0?93:117);d.method_51433(font,name,40,6,0xFFE7D5A7,true);
        if(level>0)d.method_51433(font,""+level,155-font.method_1727(""+level),6,0xFFE8BE66,false);
        // For example, hp 37.2, maxHp 100 and shield 5 show "38 / 100 +5". Below a quarter of max,
        // the bar switches to the darker red.
        double hp=n("hp"),max=n("maxHp");HudFrame.bar(d,40,18,116,9,HudGeometry.fraction(hp,max),hp/max<.25?0xFFB6334C:0xFFA84451);String health=(int)Math.ceil(hp)+" / "+(int)max+(n("shield")>0?" +"+(int)n("shield"):"");d.method_25300(font,health,98,18,0xFFF8EEEE);
        // The resource colour is masked to 24 bits and made opaque, so 0x3366CC becomes
        // 0xFF3366CC.
        int color=0xff000000|(int)n("color")&0xffffff;HudFrame.bar(d,40,29,116,6,HudGeometry.fraction(n("resource"),n("maxResource")),color);
        d.method_51433(font,font.method_27523(str("resourceName")+" "+(int)n("resource")+"/"+(int)n("maxResource"),116),40,37,0xFFA7B4C5,false);
        // The xp value is used directly as the bar's fill, with no max value to divide by.
        HudFrame.bar(d,7,40,27,3,n("xp"),0xFFBA9BD4);
        d.method_51448().popMatrix();
    }

    record Snapshot(String json) implements class_8710{
        static final class_8710.class_9154<Snapshot> ID=new class_8710.class_9154<>(class_2960.method_60655("forgehud","vitals"));
        /**
         * The encoder writes raw UTF-8 with no length prefix, so the decoder takes every remaining
         * byte. Anything over 4096 bytes is rejected before decoding.
         */
        static final class_9139<class_9129,Snapshot> CODEC=class_8710.method_56484((p,b)->b.method_52983(p.json.getBytes(StandardCharsets.UTF_8)),b->{if(b.readableBytes()>4096)throw new IllegalArgumentException("Vitals too large");return new Snapshot(b.readCharSequence(b.readableBytes(),StandardCharsets.UTF_8).toString());});
        @Override public class_8710.class_9154<? extends class_8710> method_56479(){return ID;}
    }
    record Hello(boolean enabled) implements class_8710{
        static final class_8710.class_9154<Hello> ID=new class_8710.class_9154<>(class_2960.method_60655("forgehud","vitals_hello"));
        /**
         * The flag is a single byte, and only the value 1 reads as true.
         */
        static final class_9139<class_9129,Hello> CODEC=class_8710.method_56484((p,b)->b.method_52997(p.enabled?1:0),b->new Hello(b.readByte()==1));
        @Override public class_8710.class_9154<? extends class_8710> method_56479(){return ID;}
    }
}
