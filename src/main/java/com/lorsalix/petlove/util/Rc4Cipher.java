/*
 * Implements the RC4 key schedule and keystream XOR over 256-entry tables. setKey builds keyState
 * and copies it to cipherState, and crypt advances and permutes cipherState. To reproduce the same
 * keystream, for example to decrypt what was just encrypted, cipherState has to be reset with
 * copyState() or setKey() first.
 */
package com.lorsalix.petlove.util;

public class Rc4Cipher {
	
	private final int size = 256;
	/**
	 * keyState keeps the untouched output of the key schedule, and cipherState is the working copy
	 * that crypt() permutes.
	 */
	private char [] keyState = new char[size];
	private char [] cipherState = new char[size];
	
	private boolean keySet = false;
	
	/**
	 * @return the keySet
	 */
	public boolean isKeySet() {
		return keySet;
	}

	public Rc4Cipher()
	{
		
	}
	
	/**
	 * RC4 key scheduling: builds the key state from the key and copies it to the cipher state.
	 * 
	 * @param key
	 */
	public void setKey( byte[] key ) {
		int m ,j = 0 ,i ;
		char t;
		
		for ( i = 0 ; i < size ; i++ ) {
			keyState[i] = (char) (i % size) ;
		}
		
		for ( i = 0 , m = 0 ; i < size ; i++ ) {
			// The key is read cyclically, with m wrapping at key.length, so a 5-byte key supplies
			// bytes 0..4, 0..4 and so on across the 256 steps. An empty key throws
			// ArrayIndexOutOfBoundsException at key[0], and the 0xFF mask treats bytes as 0..255.
			j += (  ( key[m] & 0xFF ) + keyState[i] );
			j %= size ;
			t = keyState[i]; keyState[i] = keyState[j]; keyState[j] = t;
			m++ ;
			m %= key.length ;
		}
		
		keySet = true;
		
		copyState();
	}
	
	public void setKey( char[] key ) {
		int m ,j = 0 ,i ;
		char t;
		
		for ( i = 0 ; i < size ; i++ ) {
			keyState[i] = (char) (i % size) ;
		}
		
		for ( i = 0 , m = 0 ; i < size ; i++ ) {
			// Chars are added without masking; because j is reduced mod 256 at every step, only
			// each char's value mod 256 affects the table.
			j += ( key[m] + keyState[i] );
			j %= size ;
			t = keyState[i]; keyState[i] = keyState[j]; keyState[j] = t;
			m++ ;
			m %= key.length ;
		}
		
		keySet = true;
		
		copyState();
	}
	
	
	public boolean copyState() {
		if ( !keySet ) return false;
		System.arraycopy( keyState , 0 , cipherState , 0 , size );
		return true;
	}
	
	/**
	 * RC4 stream cipher: XORs nSize bytes of pSrc with the key stream into pDst.
	 */
	public void crypt( byte [] pSrc , byte [] pDst , int nSize ) {
		if ( pSrc == null ) throw new IllegalArgumentException("invalid pSrc");
		if ( pDst == null ) throw new IllegalArgumentException("invalid pDst");
		if ( nSize <=0 ) throw new IllegalArgumentException("invalid nSize");
		
		// i and j restart at 0 on every call while cipherState carries over, so a second call
		// without copyState() continues from the already-permuted table.
		int i = 0 , j = 0 , t = 0;
		int k;
		int l ;
		for ( l = 0 ; l < nSize ; l++ ) {
			i++;
			i %= size;
			j += cipherState[i];
			j %= size;
			t = cipherState[i];
			cipherState[i] = cipherState[j];
			cipherState[j] = (char)t;
			t = ( cipherState[i] + cipherState[j] ) % size;
			k = cipherState[t];
			// pSrc and pDst may be the same array, because each index is read before it is
			// written; nSize must not exceed either array's length.
			pDst[l] = (byte) ( ((int)pSrc[l] & 0xff) ^ k ) ;
		}
	}
}
