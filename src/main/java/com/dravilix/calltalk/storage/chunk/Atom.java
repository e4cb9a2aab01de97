package com.dravilix.calltalk.storage.chunk;

/**
 * One box of an MP4-style file: a 4-byte big-endian size, a 4-byte type, an optional version byte
 * with 24-bit flags, then either raw data or child atoms, never both.
 */
class Atom {

    private int size;
    private int type;

    // Atom data
    private byte[] data;
    private Atom[] children;

    private byte version;
    private int flags;

    /**
     * Plain header of 8 bytes; version -1 means no version or flags are written.
     */
    public Atom(String type) {
        this.size = 8;
        this.type = encodeType(type);
        this.data = null;
        this.children = null;
        this.version = -1;
        this.flags = 0;
    }

    /**
     * Full header: 8 bytes plus a version byte and 3 flag bytes, 12 in all.
     */
    public Atom(String type, byte version, int flags) {
        this.size = 12;
        this.type = encodeType(type);
        this.data = null;
        this.children = null;
        this.version = version;
        this.flags = flags;
    }

    /**
     * Packs the first four characters into an int, with the first in the high byte, e.g. "moov"
     * gives 0x6D6F6F76. The type needs at least four characters, and only ASCII packs cleanly,
     * since the byte cast sign-extends values of 0x80 and above.
     */
    private int encodeType(String type){
        int i = (byte)type.charAt(0);
        i = i << 8;
        i |= (byte)type.charAt(1);
        i = i << 8;
        i |= (byte)type.charAt(2);
        i = i << 8;
        i |=(byte)type.charAt(3);
        return i;
    }

    /**
     * Reads each child's cached size rather than recomputing it, so children should be complete
     * before they are added; a later change to a child leaves this size stale.
     */
    private void updateSize(){
        int size = 8;
        if (version >= 0)
            size += 4;

        if(data != null)
            size += data.length;
        else if(children != null)
            for(Atom child : children)
                size += child.getSize();

        this.size = size;
    }

    /**
     * Fails for a data atom or a null child. The array grows by one on each call, and children are
     * written in the order they were added.
     */
    public boolean addChild(Atom atom){
        if(data != null || atom == null) return false;
        // create the new array
        int length = children != null ? children.length + 1 : 1;

        Atom[] newArray = new Atom[length];

        // if there is an existing array, copy it
        if(children != null)
            System.arraycopy(children, 0, newArray, 0, children.length);

        // add the new atom to the array
        newArray[newArray.length-1] = atom;

        // set the new array as sub atoms
        this.children = newArray;

        // update the size
        updateSize();

        return true;
    }

    public byte[] toBytes(){
        // The buffer uses the cached size, which must equal the header plus payload or the copies
        // below overrun it.
        byte[] atom = new byte[this.size];

        // first 32 bit integer should be the size
        // in big endian format
        atom[0] = (byte)((this.size >> 24) & 0xFF); // the leftmost byte
        atom[1] = (byte)((this.size >> 16) & 0xFF); // the second leftmost byte
        atom[2] = (byte)((this.size >> 8) & 0xFF); // the second rightmost byte
        atom[3] = (byte)(this.size & 0xFF); // the rightmost byte

        // 32 bit integer that represents the type name
        // again in big endian format
        atom[4] = (byte)((this.type >> 24) & 0xFF); // the leftmost byte
        atom[5] = (byte)((this.type >> 16) & 0xFF); // the second leftmost byte
        atom[6] = (byte)((this.type >> 8) & 0xFF); // the second rightmost byte
        atom[7] = (byte)(this.type & 0xFF); // the rightmost byte

        // if there is a specified version, set a 8 bit integer at byte 9
        // to signal the version
        int bytesWritten = 8;
        if(this.version >= 0) {
            atom[8] = (byte)(this.version & 0xFF);
            // and then also set the flags (24 bit) again in big endian format
            atom[9] = (byte)((this.flags >> 16) & 0xFF); // the leftmost byte
            atom[10] = (byte)((this.flags >> 8) & 0xFF); // the second leftmost byte
            atom[11] = (byte)(this.flags & 0xFF); // the rightmost byte

            bytesWritten += 4;
        }

        // begin writing the data
        if(data != null)
            System.arraycopy(data, 0, atom, bytesWritten, data.length);

            // if this has children, write them to the end of the
            // byte array
        else if(children != null)
            for(Atom child : children) {
                byte[] childBytes = child.toBytes();

                System.arraycopy(childBytes, 0, atom, bytesWritten, childBytes.length);
                bytesWritten += childBytes.length;
            }

        return atom;
    }

    /**
     * A dotted path such as "moov.trak.mdia" goes down one level per segment; at each level the
     * first child with a matching type is used. Returns null if any segment is not found.
     */
    public Atom findChild(String requestedType){
        // without children there is nothing to search
        if(children == null) return null;

        // split the request by its periods
        String[] splitRequestedType = requestedType.split("\\.", 2);

        // go through all the children and return if the type matches
        for(Atom child : children)
            if(child.getType().equals(splitRequestedType[0]))
                return splitRequestedType.length == 1 ? child : child.findChild(splitRequestedType[1]);

        // return null, nothing found
        return null;
    }

    public byte[] getData() {
        return data;
    }

    public int getSize() {
        return size;
    }

    /**
     * Reverses encodeType, one character per byte.
     */
    public String getType() {
        return "" + (char) (byte) ((this.type >> 24) & 0xFF) // the first byte
                + (char) (byte) ((this.type >> 16) & 0xFF) // the second byte
                + (char) (byte) ((this.type >> 8) & 0xFF) // the third byte
                + (char) (byte) (this.type & 0xFF); // the fourth byte
    }

    /**
     * Fails for an atom that has children, or for null data.
     */
    public boolean setData(byte[] data) {
        // this fails if it is a parent atom or if the provided data is null
        if(children != null || data == null) return false;

        // set the data
        this.data = data;

        // update this atom's size
        updateSize();

        return true;
    }

    /**
     * Hex dump of toBytes, eight bytes per line, separated by ", ".
     */
    @Override
    public String toString(){
        byte[] bytes = toBytes();
        String out = "";

        for(int i = 0; i < bytes.length; i++){
            if(i % 8 == 0 && i > 0)
                out += "\n";

            out += String.format("0x%02X", bytes[i]);

            if(i < bytes.length - 1){
                out += ",";

                if(i % 8 < 7)
                    out += " ";
            }
        }

        return out + "\n";
    }
}
