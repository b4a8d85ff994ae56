/*
 * Computes the status panel geometry from a menu frame: a two-column grid of stat cells, or a
 * single column beside a detail area when the body is at least 620 wide and 300 high.
 */
package com.pribefen.tensuraevolution.core;

/** Shared responsive status-panel geometry. */
public record StatusPanelLayout(int x,int y,int width,int height,boolean split,int top,int cellWidth,int cellHeight){
 /**
  * Example: body 700 wide and 320 high is split, header 88, cell width 672*38/100 = 255, cell
  * height min(44, (320-88-50)/6) = 30.
  */
 public static StatusPanelLayout of(MenuFrame f){int w=f.bodyWidth(),h=f.height();boolean split=w>=620&&h>=300;int header=h>=300?88:h>=210?70:50;int rows=split?6:3;int cw=split?Math.clamp((w-28)*38/100,210,290):Math.max(1,(w-24)/2);int ch=Math.max(18,Math.min(split?44:100,(h-header-50)/rows));return new StatusPanelLayout(f.bodyX(),f.y(),w,h,split,f.y()+header,cw,ch);}
 public int cellX(int i){return x+8+(split?0:(i%2)*(cellWidth+8));}
 public int cellY(int i){return top+(split?i:i/2)*cellHeight;}
 public int detailX(){return x+cellWidth+20;}
 public int detailWidth(){return Math.max(1,width-cellWidth-28);}
 public int contentHeight(){return y+height-50-top;}
 public int footer(){return y+height-29;}
}
