package com.rentalia.yingyuword.utils;

import a.a.ag;
import a.a.ah;
import a.a.ak;
import a.a.aq;
import a.a.ar;
import a.a.i_2;
import a.a.j_2;
import a.a.l_2;

public class RxSchedulers {

    private static IoMainTransformer sharedInstance = new IoMainTransformer();

    public RxSchedulers() {
    }

    public static <T> ah<T, T> getSingleTransformer() {
        return (ah<T, T>) getObservableTransformer();
    }

    public static <T> a.a.r<T, T> getObservableTransformer() {
        return (a.a.r<T, T>) sharedInstance;
    }

    public static <T> ar<T, T> getMaybeTransformer() {
        return (ar<T, T>) getObservableTransformer();
    }

    private static class IoMainTransformer implements ah, ar, j_2, a.a.r,
            a.a.z {

        private IoMainTransformer() {
        }

        @Override
        public ag a(@a.a.b.f a.a.ab upstream) {
            return upstream.c(a.a.m.b_2.b())
                    .a(a.a.a.b.a_2.a());
        }

        @Override
        public org.a.b_2 a(@a.a.b.f l_2 upstream) {
            return upstream.c(a.a.m.b_2.b())
                    .a(a.a.a.b.a_2.a());
        }

        @Override
        public i_2 a(@a.a.b.f a.a.c_2 upstream) {
            return upstream.b(a.a.m.b_2.b())
                    .a(a.a.a.b.a_2.a());
        }

        @Override
        public a.a.y a(@a.a.b.f a.a.s upstream) {
            return upstream.b(a.a.m.b_2.b())
                    .a(a.a.a.b.a_2.a());
        }

        @Override
        public aq a(@a.a.b.f ak upstream) {
            return upstream.b(a.a.m.b_2.b())
                    .a(a.a.a.b.a_2.a());
        }
    }
}
