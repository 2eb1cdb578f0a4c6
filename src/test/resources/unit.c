/* A tiny FMI 2.0 co-simulation unit for the tests: input u, output x integrated as x' = u,
   output y = k * time, parameter k. Real value references: 0 u, 1 x, 2 y, 3 k. */
#include <stdlib.h>
#include <string.h>

typedef struct { double r[4]; double time; } Unit;

const char *fmi2GetVersion(void) { return "2.0"; }
const char *fmi2GetTypesPlatform(void) { return "default"; }

void *fmi2Instantiate(const char *name, int type, const char *guid, const char *resources, const void *callbacks, int visible, int logging) {
    Unit *unit = calloc(1, sizeof(Unit));
    unit->r[3] = 2.0;
    return unit;
}

void fmi2FreeInstance(void *c) { free(c); }
int fmi2SetDebugLogging(void *c, int on, size_t n, const char *categories[]) { return 0; }
int fmi2SetupExperiment(void *c, int toleranceDefined, double tolerance, double start, int stopDefined, double stop) { ((Unit *) c)->time = start; return 0; }
int fmi2EnterInitializationMode(void *c) { return 0; }
int fmi2ExitInitializationMode(void *c) { return 0; }
int fmi2Terminate(void *c) { return 0; }
int fmi2Reset(void *c) { Unit *unit = c; memset(unit, 0, sizeof(Unit)); unit->r[3] = 2.0; return 0; }

int fmi2GetReal(void *c, const unsigned int vr[], size_t n, double value[]) {
    Unit *unit = c;
    unit->r[2] = unit->r[3] * unit->time;
    for (size_t i = 0; i < n; i++) value[i] = unit->r[vr[i]];
    return 0;
}

int fmi2SetReal(void *c, const unsigned int vr[], size_t n, const double value[]) {
    for (size_t i = 0; i < n; i++) ((Unit *) c)->r[vr[i]] = value[i];
    return 0;
}

int fmi2DoStep(void *c, double time, double step, int noSetPrior) {
    Unit *unit = c;
    unit->r[1] += unit->r[0] * step;
    unit->time = time + step;
    return 0;
}

int fmi2GetFMUstate(void *c, void **state) {
    if (*state == NULL) *state = malloc(sizeof(Unit));
    memcpy(*state, c, sizeof(Unit));
    return 0;
}

int fmi2SetFMUstate(void *c, void *state) { memcpy(c, state, sizeof(Unit)); return 0; }
int fmi2FreeFMUstate(void *c, void **state) { free(*state); *state = NULL; return 0; }
