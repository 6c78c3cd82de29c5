package com.jalterio.internal

import java.math.BigInteger

/**
 * Ed25519 (RFC 8032) curve arithmetic over BigInteger, using extended
 * [X, Y, Z, T] homogeneous coordinates (X=x*z, Y=y*z, Z=z, T=x*y):
 * point decoding, point addition and scalar multiplication.
 */
object Ed25519Curve {

    val TWO = BigInteger.valueOf(2)

    /** Field prime q = 2^255 - 19. */
    val prime: BigInteger = TWO.pow(255).subtract(BigInteger.valueOf(19))

    /** Group order L = 2^252 + 27742317777372353535851937790883648493. */
    val order: BigInteger =
        TWO.pow(252).add(BigInteger("27742317777372353535851937790883648493"))

    /** Curve constant d = -121665 / 121666 mod q. */
    val curveD: BigInteger =
        BigInteger.valueOf(-121665)
            .multiply(BigInteger.valueOf(121666).modInverse(prime))
            .mod(prime)

    /** sqrt(-1) mod q (for x recovery). */
    val sqrtMinus1: BigInteger =
        TWO
            .modPow(
                prime.subtract(BigInteger.ONE).divide(BigInteger.valueOf(4)),
                prime,
            )

    /** Base point B, as [X, Y, Z, T] = [x, y, 1, x*y]. */
    val basePoint: Array<BigInteger>

    init {
        // Base point y = 4/5 mod q. recoverX returns the even x root.
        val y = BigInteger.valueOf(4).multiply(BigInteger.valueOf(5).modInverse(prime)).mod(prime)
        val x = recoverX(y)
        basePoint = arrayOf(x, y, BigInteger.ONE, x.multiply(y).mod(prime))
    }

    /** Recover the sign-0 x root for a y-coordinate. */
    fun recoverX(x: BigInteger): BigInteger {
        val xx = x.multiply(x).mod(prime)
        // From the curve equation, x^2 = (y^2 - 1) / (d*y^2 + 1) mod q.
        val u = xx.subtract(BigInteger.ONE)
            .multiply(curveD.multiply(xx).add(BigInteger.ONE).mod(prime).modInverse(prime))
            .mod(prime)
        // Candidate root u^((q+3)/8), usable because q = 5 mod 8. If its square is -u rather than
        // u, multiplying by sqrt(-1) yields the root.
        var guess = u.modPow(
            BigInteger.valueOf(3).add(prime).divide(BigInteger.valueOf(8)),
            prime,
        )
        if (guess.multiply(guess).subtract(u).mod(prime) != BigInteger.ZERO) {
            guess = guess.multiply(sqrtMinus1).mod(prime)
        }
        // Returns the even root. Callers negate it to match a sign bit.
        if (guess.testBit(0)) {
            guess = prime.subtract(guess)
        }
        return guess
    }

    /** Point addition in extended [X, Y, Z, T] coordinates. */
    fun addPoints(p1: Array<BigInteger>, p2: Array<BigInteger>): Array<BigInteger> {
        val a = p1[1].subtract(p1[0]).multiply(p2[1].subtract(p2[0])).mod(prime)
        val b = p1[1].add(p1[0]).multiply(p2[1].add(p2[0])).mod(prime)
        // Local c = 2*d*T1*T2 and d = 2*Z1*Z2. This local d shadows nothing: curveD is the curve
        // constant.
        val c = p1[3].multiply(TWO).multiply(curveD).multiply(p2[3]).mod(prime)
        val d = p1[2].multiply(TWO).multiply(p2[2]).mod(prime)
        val e = b.subtract(a)
        val f = d.subtract(c)
        val g = d.add(c)
        val h = b.add(a)
        return arrayOf(
            e.multiply(f).mod(prime),
            g.multiply(h).mod(prime),
            f.multiply(g).mod(prime),
            e.multiply(h).mod(prime),
        )
    }

    /** Scalar multiplication by double-and-add. */
    fun scalarMultiply(point: Array<BigInteger>, scalar: BigInteger): Array<BigInteger> {
        // Starts from the identity, so a scalar of 0 returns the identity. For each set bit,
        // lowest first, it adds p and then doubles p.
        var result = arrayOf(
            BigInteger.ZERO,
            BigInteger.ONE,
            BigInteger.ONE,
            BigInteger.ZERO,
        ) // identity (0, 1)
        var p = point
        var e = scalar
        while (e > BigInteger.ZERO) {
            if (e.testBit(0)) {
                result = addPoints(result, p)
            }
            p = addPoints(p, p)
            e = e.shiftRight(1)
        }
        return result
    }

    /** Little-endian field encoding -> non-negative BigInteger. */
    fun littleEndianToBigInteger(bytes: ByteArray): BigInteger {
        // Reverses to big-endian with a leading zero byte so BigInteger reads the value as
        // non-negative. Example: [0x01, 0x02] gives 0x0201 = 513.
        val le = ByteArray(bytes.size + 1)
        for (i in bytes.indices) {
            le[bytes.size - i] = bytes[i]
        }
        return BigInteger(le)
    }

    /**
     * Decode a compressed Edwards25519 point (32 bytes). Returns null on a
     * bad length, an out-of-field y, or a point that is not on the curve.
     */
    fun decodePoint(bytes: ByteArray): Array<BigInteger>? {
        if (bytes.size != 32) return null
        val buf = bytes.copyOf()
        // The top bit of byte 31 is x's parity. It is cleared before y is read.
        val sign = (buf[31].toInt() and 0x80) != 0
        buf[31] = (buf[31].toInt() and 0x7F).toByte()

        val y = littleEndianToBigInteger(buf)
        if (y >= prime) return null // non-canonical y -> reject

        var x = recoverX(y)
        // Picks the root whose low bit matches the encoded sign.
        if (x.testBit(0) != sign) {
            x = prime.subtract(x)
        }
        val one = BigInteger.ONE
        val point = arrayOf(
            x,
            y,
            one,
            x.multiply(y).mod(prime),
        )
        // Verify the point is on the curve: -x^2 + y^2 = 1 + d*x^2*y^2.
        // Reject a point whose recovered x does not satisfy the curve equation.
        val xx = x.multiply(x).mod(prime)
        val yy = y.multiply(y).mod(prime)
        val lhs = yy.subtract(xx).subtract(one)
        val rhs = curveD.multiply(xx).multiply(yy)
        // Fails when u has no square root, since the recovered x then does not square to u.
        if (lhs.subtract(rhs).mod(prime) != BigInteger.ZERO) return null
        return point
    }
}
