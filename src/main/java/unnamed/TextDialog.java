/*
 * Widget that shows a titled block of text in one of three ways chosen by mode: mode 1 scrolls the
 * lines upward 2 pixels per step, mode 2 types each page character by character, and other modes
 * show still pages turned by keys. setTimings must come before setContent, because setContent
 * reads mode and then calls showPage, which reads holdDelay and state. paint redraws the whole
 * page only when dirty and redraws the line being typed separately. Asking showPage for a page out
 * of range closes the dialog and reports -1 to the listener.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class TextDialog extends Widget {
    public ActionListener listener;
    public String[] lines;
    public String title;
    /**
     * state 0 ignores keys, a positive state enables next, and state 2 also enables back.
     * holdDelay is the mode 1 step interval and the normal mode 2 typing interval, and 0 turns
     * both off. loopCount counts loops before mode 1 stops (0 means endless) and is the faster
     * mode 2 interval used while a key is held.
     */
    public int mode, holdDelay, loopCount, state, fontId, titleFont, textBase, lineHeight, columns, titleAnchor, titleCentreX, titleX,
                pageIndex, pageCount, firstLine, endLine, linesPerPage, subOffset, charIndex, lastLine, scrollY, typeTicks, repeatCount, typedChars;
    public Sprite image;
    public boolean dirty, typing;
    public int[] bounds;

    public TextDialog( int x, int y, int width, int height, ActionListener listener ) {
        super( x, y, width, height );
        this.listener = listener;
    }

    public final void setTimings( int mode, int holdDelay, int loopCount, int state ) {
        this.mode = mode;
        this.holdDelay = holdDelay;
        this.loopCount = loopCount;
        this.state = state;
        scrollY = this.holdDelay;
    }

    public final void setContent( String title, int titleFont, int titleAnchor, String[] text, int offset, int textFont, int lineSpacing ) {
        // remember title
        textBase = 0;
        if( title != null ) {
            this.title = title;
            this.titleFont = titleFont;
            this.titleAnchor = titleAnchor;
            // An anchor or offset of 0, 1 or 2 gives x 0, width / 2 or width, so width 200 with
            // anchor 1 gives 100.
            titleX = titleAnchor * width / 2;
            textBase = 5 + GameUtils.fontHeight( titleFont );
        } else {
            this.title = null;
        }

        fontId = textFont;
        columns = offset;
        titleCentreX = offset * width / 2;
        lineHeight = GameUtils.fontHeight( fontId ) + lineSpacing;
        // For example, height 100, a 12-pixel title font, and a 10-pixel text font with spacing 2
        // give textBase 17, lineHeight 12 and 83 / 12 = 6 lines per page. At least one line must
        // fit, because pageCount divides by linesPerPage.
        linesPerPage = ( height - textBase ) / lineHeight;

        // remember text lines (scrolled text starts after a blank page)
        if( mode != 2 ) {
            // Ten text lines at 6 per page make 17 entries, with the text at 6 to 15 and nulls
            // elsewhere, and pageCount rounds 17 / 6 up to 3. Mode 2 keeps the caller's array, and
            // its typing calls length() on lines[lastLine].
            this.lines = new String[ text.length + linesPerPage + 1 ];
            System.arraycopy( text, 0, this.lines, linesPerPage, text.length );
        } else {
            this.lines = text;
        }
        pageCount = this.lines.length / linesPerPage + ( this.lines.length % linesPerPage == 0 ? 0 : 1 );

        showPage( 0 );
    }

    public final void setImage( Sprite image, int x, int y, int width, int height, int imageId ) {
        // bounds holds x, y, width and height relative to the widget, followed by imageId. paint
        // uses imageId as a fill colour when no image is set and it isn't -1.
        this.bounds = new int[] { x, y, width, height, imageId };
        this.image = image;
    }

    public final void paint( Graphics g ) {
        if( dirty ) {
            // draw background image
            if( image != null ) {
                GameUtils.drawSprite( g, image, super.x + bounds[ 0 ], super.y + bounds[ 1 ], bounds[ 2 ], bounds[ 3 ] );

            } else {
                if( bounds != null && bounds[ 4 ] != -1 ) {
                    GameUtils.fillBox( g, bounds[ 4 ], super.x + bounds[0], super.y + bounds[1], bounds[2], bounds[3], true );
                }
            }
            
            // draw text
            int end = endLine;

            // While typing in mode 2, the full redraw stops before lastLine so the line in
            // progress is not shown complete; the typed-text block below draws it.
            if( mode == 2 && holdDelay != 0 ) {
                end = lastLine;
            }
            for( int i = firstLine; i < end; i++ ) {
                String line = lines[ i ];
                if( line != null ) {
                    int y = super.y + textBase - subOffset + ( i - firstLine ) * lineHeight;

                    // Lines whose top is at or below the bottom edge are skipped. In mode 1 the
                    // first drawn line passes subOffset to drawScrolledText and the last passes
                    // -subOffset.
                    if( y < super.y + super.height ) {
                        GameUtils.drawScrolledText( g, line, fontId, super.x + titleCentreX, y, columns, mode == 1 ? ( i == firstLine ? subOffset : ( i == end - 1 ? -subOffset : 0 ) ) : 0 );
                    }
                }
            }

            // draw title
            if( title != null ) {
                GameUtils.drawText( g, title, titleFont, super.x + titleX, super.y, titleAnchor );
            }
        }
        
        // draw typed text
        if( mode == 2 && holdDelay != 0 && lastLine < endLine && ( typedChars > 0 || dirty ) ) {
            // The partial line starts where the finished line will sit, at titleCentreX minus its
            // full length times charWidth times columns, halved, so characters don't shift as they
            // appear. It is redrawn only after new characters or a full redraw.
            if( lines[ lastLine ].length() > 0 ) {
                GameUtils.drawText( g, lines[ lastLine ].substring( 0, charIndex + 1 ), fontId, super.x + titleCentreX - lines[ lastLine ].length() * GameUtils.charWidth( fontId ) * columns / 2, super.y + textBase + lineHeight * ( lastLine - firstLine ), 0 );
            }
            
            typedChars = 0;
        }

        dirty = false;
        repaintNeeded = false;
    }

    public final void onKeyPress( int keyCode ) {
        // getGameAction throws for keys with no mapping, and the fallback value matches no game
        // action, so only raw key codes can then act.
        int gameCode = -999999;
        try {
            gameCode = Widget.canvas.getGameAction( keyCode );
        } catch( IllegalArgumentException exception ) {}

        if( state != 0 ) {
            if( mode == 1 ) {
                if( gameCode == Canvas.FIRE || keyCode == -6 || keyCode == -7 || keyCode == -5 || keyCode == 53 ) {
                    closeDialog( -1 );
                }
            } else {
                if( state > 0 ) {
                    if( gameCode == Canvas.FIRE || keyCode == -7 || keyCode == -5 || keyCode == 53 ) {
                        nextPage();
                        return;
                    }
                    
                    if( keyCode == -6 && state == 2 ) {
                        showPage( pageIndex - 1 );
                    }
                }
            }
        }
    }

    public final void onKeyRelease( int keyCode ) {
        if( mode == 2 && holdDelay != 0 && loopCount != 0 ) {
            if( keyCode == -7 || keyCode == -5 ) {
                scrollY = holdDelay;

                repaintNeeded = true;
            }
        }
    }

    private void nextPage() {
        // A press while typing finishes the page instead of turning it. With loopCount 0, every
        // line is marked typed and a full redraw shows them; otherwise typing only switches to the
        // faster loopCount interval, which onKeyRelease undoes.
        if( holdDelay != 0 && typing ) {
            repaintNeeded = true;

            if( loopCount == 0 ) {
                typing = false;
                lastLine = endLine ;
                dirty = true;
            } else {
                scrollY = loopCount;
            }
        } else {
            showPage( pageIndex + 1 );
        }
    }

    private void showPage( int index ) {
        markDirty();

        // store && calculate page index
        pageIndex = index;
        firstLine = pageIndex * linesPerPage;
        endLine = firstLine + linesPerPage + ( subOffset != 0 ? 1 : 0 );
        endLine = endLine < lines.length ? endLine : lines.length;

        // close the dialog if out of bounds
        if( pageIndex >= 0 && pageIndex < pageCount ) {
            // reset text typing
            if( holdDelay != 0 ) {
                typing = true;
                charIndex = 0;
                typeTicks = 0;
                lastLine = firstLine;
            }

            // update soft key labels
            String back = null;
            if( state > 0 ) {
                String text = GameUtils.nextLabel;
                if( state == 2 ) {
                    back = GameUtils.backLabel;
                }
                Widget.canvas.setSoftKeys( back, text );
            }
        } else {
            // This is reached both past the last page and by going back from page 0.
            closeDialog( -1 );
        }
    }

    public final void onTick( int elapsed ) {
        if( mode == 1 && typing ) {
            typeTicks += elapsed;

            // At most one 2-pixel step is taken per tick. With lineHeight 12, six steps return
            // subOffset to 0 and advance firstLine by one.
            if( typeTicks >= holdDelay ) {
                markDirty();

                // animate transition (new line)
                subOffset += 2;
                if( subOffset >= lineHeight ) {
                    subOffset %= lineHeight;
                    ++firstLine;
                    
                    // wrap around at the end of the text
                    if( firstLine >= lines.length ) {
                        ++repeatCount;

                        // stop after the requested number of loops
                        if( loopCount != 0 && repeatCount == loopCount ) {
                            typing = false;
                        }
                        firstLine = 0;
                    }
                }

                // refresh last visible line
                endLine = firstLine + linesPerPage + ( subOffset != 0 ? 1 : 0 );
                endLine = endLine < lines.length ? endLine : lines.length;

                typeTicks -= holdDelay;
            }
        }
            
        if( mode == 2 && typing ) {
            typeTicks += elapsed;
            typedChars = 0;

            // At most one character is typed per tick, and the leftover time carries into the next
            // tick.
            if( typeTicks >= scrollY ) {
                typeNextChar();
                typeTicks -= scrollY;
            }
        }
    }

    private void closeDialog( int resultCode ) {
        Widget.canvas.setSoftKeys( null, null );
        listener.onEvent( resultCode, 0, this );
        markDirty();
    }

    private void typeNextChar() {
        repaintNeeded = true;

        ++charIndex;
        ++typedChars;

        // charIndex is the last shown character, so reaching the length ends the line. It steps
        // back so that substring(0, charIndex + 1) stays in range. The page's last line stops
        // typing; otherwise the next line begins, so an empty line is passed over in one tick.
        if( charIndex >= lines[ lastLine ].length() ) {
            typeTicks = 0;
            
            if( typedChars > 1 ) {
                --charIndex;
                return;
            }

            // reset char index && move to next line
            if( lastLine + 1 >= endLine ) {
                --charIndex;
                typing = false;
            } else {
                charIndex = 0;
                ++lastLine;
            }
        }
    }

    public static String[] splitText( String text, int offset, int linesPerPage ) {
        return GameUtils.wrapText( GameUtils.readLines( text ), offset, linesPerPage );
    }

    public final void markDirty() {
        repaintNeeded = true;
        // dirty makes the next paint redraw the background, text and title, not only the typed
        // line.
        dirty = true;
    }
}
