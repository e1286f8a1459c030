/*
 * libdymdai: the loan calculation behind the native methods of com.lemon.prajna.loan.MianUI.
 *
 * Two rate lists (commercial and housing fund) hold segments of (annual rate in percent, months),
 * used in the order added from the first repayment month on; the last rate goes on past the end
 * of the list. Two schedules of at most 360 months hold, per month, the payment, its principal
 * part, its interest part and the principal still owed after it.
 */
#include <jni.h>
#include <math.h>

#define MAX_MONTHS 360
#define MAX_SEGMENTS 1024

enum { PAYMENT, PRINCIPAL, INTEREST, REMAINING };

typedef struct {
    double rate[MAX_SEGMENTS];
    int months[MAX_SEGMENTS];
    int count;
} RateList;

static RateList rateLists[2];
static double schedules[2][MAX_MONTHS][4];

static void addRate(RateList *list, double rate, int months) {
    if (list->count < MAX_SEGMENTS) {
        list->rate[list->count] = rate;
        list->months[list->count] = months;
        list->count++;
    }
}

/* The monthly rate (a fraction) of the given 0-based month. */
static double monthRate(const RateList *list, int month) {
    int end = 0;
    for (int i = 0; i < list->count; i++) {
        end += list->months[i];
        if (month < end) {
            return list->rate[i] / 12.0 / 100.0;
        }
    }
    return list->rate[list->count - 1] / 12.0 / 100.0;
}

/*
 * equalPayment: 等额本息, the annuity of the remaining principal over the remaining months,
 * recomputed only where the rate changes; otherwise 等额本金, an equal share of the principal
 * each month plus the month's interest.
 */
static jboolean compute(int which, int equalPayment, int months, double money) {
    const RateList *list = &rateLists[which];
    if (months < 1 || months > MAX_MONTHS || list->count == 0) {
        return JNI_FALSE;
    }
    double owed = money, payment = 0, lastRate = -1;
    for (int i = 0; i < months; i++) {
        double rate = monthRate(list, i);
        double interest = owed * rate;
        double principal;
        if (equalPayment) {
            if (rate != lastRate) {
                int left = months - i;
                double growth = pow(1 + rate, left);
                payment = rate == 0 ? owed / left : owed * rate * growth / (growth - 1);
                lastRate = rate;
            }
            principal = payment - interest;
        } else {
            principal = money / months;
        }
        if (i == months - 1) {
            principal = owed; /* the last month pays off what is still owed */
        }
        owed -= principal;
        schedules[which][i][PAYMENT] = principal + interest;
        schedules[which][i][PRINCIPAL] = principal;
        schedules[which][i][INTEREST] = interest;
        schedules[which][i][REMAINING] = owed;
    }
    return JNI_TRUE;
}

static jdouble scheduleValue(int which, jint id, int column) {
    return id >= 0 && id < MAX_MONTHS ? schedules[which][id][column] : 0;
}

#define FN(name) Java_com_lemon_prajna_loan_MianUI_##name

JNIEXPORT jboolean JNICALL FN(ComputerDBX)(JNIEnv *env, jobject self, jint year, jint month, jint day, jint months, jint money) {
    return compute(0, 1, months, money);
}

JNIEXPORT jboolean JNICALL FN(ComputerDBJ)(JNIEnv *env, jobject self, jint year, jint month, jint day, jint months, jint money) {
    return compute(0, 0, months, money);
}

JNIEXPORT jboolean JNICALL FN(ComputerDB2X)(JNIEnv *env, jobject self, jint year, jint month, jint day, jint months, jint money) {
    return compute(1, 1, months, money);
}

JNIEXPORT jboolean JNICALL FN(ComputerDB2J)(JNIEnv *env, jobject self, jint year, jint month, jint day, jint months, jint money) {
    return compute(1, 0, months, money);
}

JNIEXPORT void JNICALL FN(AddLv)(JNIEnv *env, jobject self, jdouble lv, jint months) {
    addRate(&rateLists[0], lv, months);
}

JNIEXPORT void JNICALL FN(Add2Lv)(JNIEnv *env, jobject self, jdouble l2v, jint months) {
    addRate(&rateLists[1], l2v, months);
}

/* Empties both rate lists; the computed schedules stay. */
JNIEXPORT void JNICALL FN(ClearLvList)(JNIEnv *env, jobject self) {
    rateLists[0].count = 0;
    rateLists[1].count = 0;
}

JNIEXPORT jdouble JNICALL FN(GetOneMonthMoney)(JNIEnv *env, jobject self, jint id) { return scheduleValue(0, id, PAYMENT); }
JNIEXPORT jdouble JNICALL FN(GetOneMonthBase)(JNIEnv *env, jobject self, jint id) { return scheduleValue(0, id, PRINCIPAL); }
JNIEXPORT jdouble JNICALL FN(GetOneMonthLv)(JNIEnv *env, jobject self, jint id) { return scheduleValue(0, id, INTEREST); }
JNIEXPORT jdouble JNICALL FN(GetOneMonthOther)(JNIEnv *env, jobject self, jint id) { return scheduleValue(0, id, REMAINING); }
JNIEXPORT jdouble JNICALL FN(GetOneMonthMone2y)(JNIEnv *env, jobject self, jint id) { return scheduleValue(1, id, PAYMENT); }
JNIEXPORT jdouble JNICALL FN(GetOneMonthBas2e)(JNIEnv *env, jobject self, jint id) { return scheduleValue(1, id, PRINCIPAL); }
JNIEXPORT jdouble JNICALL FN(GetOneMonthL2v)(JNIEnv *env, jobject self, jint id) { return scheduleValue(1, id, INTEREST); }
JNIEXPORT jdouble JNICALL FN(GetOneMonthOthe2r)(JNIEnv *env, jobject self, jint id) { return scheduleValue(1, id, REMAINING); }
