/*
 * Shows the player's attributes as a scrollable, searchable list, each row giving the base value,
 * the current value and the change since a saved baseline. Attribute data arrives asynchronously:
 * init and tick ask the server for a fresh overview, and tick rebuilds the filtered rows from
 * whatever snapshot the client holds. The baseline comes from the parent inventory screen when it
 * has one, otherwise from the first snapshot seen, and the compare button can reset it. The render
 * method reads the rows and the scroll offset that tick and the input handlers keep up to date.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.PlayerOverviewState;
import com.pribefen.tensuraevolution.core.SkillSearch;
import com.pribefen.tensuraevolution.core.UiText;
import com.pribefen.tensuraevolution.network.PlayerOverviewNetwork;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class EquipmentAttributesScreen extends ModernScreen {
    private final Screen parent;
    /**
     * The scroll offset is kept as an index into rows, and poll counts ticks until the next
     * overview request.
     */
    private EditBox search; private int x,y,w,h,offset,poll; private String query="";
    private Map<String,Double> baseline=Map.of(); private boolean ready;
    private List<PlayerOverviewState.Attribute> rows=List.of();
    /**
     * A non-empty baseline from the inventory screen is reused, so the deltas continue that
     * screen's comparison instead of starting from zero.
     */
    public EquipmentAttributesScreen(Screen parent){super(UiText.tr("ui.attributes.title"));this.parent=parent;if(parent instanceof EvolutionInventoryScreen i&&!i.comparisonBaseline().isEmpty()){baseline=i.comparisonBaseline();ready=true;}}
    private PlayerOverviewState.Snapshot snapshot(){return minecraft.player==null?null:PlayerOverviewState.client(minecraft.player.getUUID());}
    /**
     * With a 780-wide panel each of the three footer buttons is (780-28)/3 = 250 wide, with
     * 4-pixel gaps. Pressing compare makes the current snapshot the new baseline, but it marks the
     * baseline ready only if a snapshot exists. Changing the search text sends the list back to
     * the top.
     */
    @Override protected void init(){w=Math.min(780,width-12);h=Math.min(440,height-12);x=(width-w)/2;y=(height-h)/2;search=addRenderableWidget(new EditBox(font,x+10,y+35,w-20,18,UiText.tr("ui.attributes.search")));search.setValue(query);search.setResponder(s->{query=s;offset=0;});int bw=(w-28)/3;int fy=y+h-29;addRenderableWidget(new ModernButton(x+8,fy,bw,20,UiText.tr("ui.attributes.compare"),b->{baseline=ProfilePresentation.baseline(snapshot());ready=snapshot()!=null;}));addRenderableWidget(new ModernButton(x+12+bw,fy,bw,20,UiText.tr("ui.nav.status"),b->minecraft.setScreen(new StatusScreen(this))));addRenderableWidget(new ModernButton(x+16+2*bw,fy,bw,20,UiText.tr("ui.back"),b->onClose()));PlayerOverviewNetwork.request();poll=20;}
    /**
     * After poll is set to 20, a request is sent again 21 ticks later. Rows hold every attribute
     * when the all-attributes option is on, and otherwise only those with modifiers. A row must
     * also contain the normalized query in its translated name or id. The offset is clamped every
     * tick because the list can shrink.
     */
    @Override public void tick(){if(poll--<=0){PlayerOverviewNetwork.request();poll=20;}PlayerOverviewState.Snapshot s=snapshot();if(!ready&&s!=null){baseline=ProfilePresentation.baseline(s);ready=true;}if(s!=null){String q=SkillSearch.normalize(query);rows=s.attributes().stream().filter(a->UiConfig.value(UiConfig.ALL_ATTRIBUTES)||!a.modifiers().isEmpty()).filter(a->q.isBlank()||SkillSearch.normalize(Component.translatable(a.name()).getString()+" "+a.id()).contains(q)).toList();}offset=Math.max(0,Math.min(offset,Math.max(0,rows.size()-visibleRows())));}
    /**
     * A 440-high panel fits (440-96)/22 = 15 rows, and there is always at least one row.
     */
    private int visibleRows(){return Math.max(1,(h-96)/22);}
    /**
     * Each wheel notch moves exactly one row, and scrolling up, which gives a positive sy, lowers
     * the offset.
     */
    @Override public boolean mouseScrolled(double mx,double my,double sx,double sy){offset=Math.max(0,Math.min(Math.max(0,rows.size()-visibleRows()),offset-(int)Math.signum(sy)));return true;}
    /**
     * The colour marks the direction of the change: green for a gain, red for a loss, orange when
     * the change is within 1e-9 of zero. Tooltips are drawn after super.render so they appear
     * above the widgets.
     */
    @Override public void render(GuiGraphics g,int mx,int my,float t){renderBackground(g,mx,my,t);ModernUI.panel(g,x,y,w,h);g.drawString(font,title,x+10,y+10,ModernUI.CYAN,false);g.drawString(font,ModernUI.trim(font,UiText.text("ui.attributes.hint"),w-20),x+10,y+59,ModernUI.MUTED,false);for(int i=0;i<visibleRows()&&offset+i<rows.size();i++){PlayerOverviewState.Attribute a=rows.get(offset+i);int ry=y+73+i*22;boolean hover=mx>=x+8&&mx<x+w-8&&my>=ry&&my<ry+20;ModernUI.row(g,x+8,ry,w-16,20,false,hover);g.drawString(font,ModernUI.trim(font,Component.translatable(a.name()).getString(),Math.max(50,w/2-20)),x+14,ry+6,ModernUI.TEXT,false);double d=ProfilePresentation.delta(a,baseline);String ch=UiConfig.value(UiConfig.COMPARISON)&&Math.abs(d)>1e-9?String.format(Locale.ROOT," [%+.2f]",d):"";String line=ProfilePresentation.number(a.base())+" → "+ProfilePresentation.number(a.current())+ch;g.drawString(font,ModernUI.trim(font,line,w/2-20),x+w/2,ry+6,d>1e-9?0x73D5A1:(d<-1e-9?0xFFA1A1:ModernUI.ORANGE),false);}super.render(g,mx,my,t);for(int i=0;i<visibleRows()&&offset+i<rows.size();i++){int ry=y+73+i*22;if(mx>=x+8&&mx<x+w-8&&my>=ry&&my<ry+20)g.renderTooltip(font,ProfilePresentation.details(rows.get(offset+i)),Optional.empty(),mx,my);}}
    @Override public void onClose(){minecraft.setScreen(parent);}
}
