/*
 * Holds a growable array of Tokens in items, with size counting the filled slots; add is the only
 * code here that writes them. The other fields are plain public state with initial values and no
 * behaviour here.
 */
package com.tt365.message.element;

public final class ItemList {

    public static byte 
      FLAG_0 = 0 
    , FLAG_1 = 1
    , FLAG_2 = 2
    , FLAG_3 = 3
    , FLAG_4 = 4 ;

    /**
     * Starts with ten slots; entries at index size and above stay null until add fills them.
     */
    public Tokens[] items;

    public ItemList() {
        items = new Tokens[10] ;
    }

    public int lastIndex = -1 ;

    public int size = 0;

    public int mark = 0 ;

    public int depth = 0 ;

    public float ratio = 0 ;

    public int width = 0, height = 0 ;

    public int offset = 0 ;
    
    public byte mode = 0 ;
    
    public int count = 0 ;
    
    public long stamp = 0L ;

    public String label = "" ;

    // Appends a token, growing the array by 10 slots when it is full.
    public static void add(ItemList list, Tokens kind) {
        if(list != null && kind != null) {
            // Locks on the list so concurrent adds never share a slot; a null list or token is
            // ignored.
            synchronized(list) {
                if(list.size >= list.items.length) {
                    int c = list.items.length ;
                    Tokens[] grown = new Tokens[c + 10] ;
                    System.arraycopy(list.items, 0 , grown, 0 , c) ;
                    list.items = grown ;
                }
                list.items[list.size] = kind;
                list.size ++;
            }
        }
    }


}
